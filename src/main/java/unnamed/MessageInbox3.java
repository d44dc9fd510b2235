/*
 * Keeps a per-sender history of private messages in the "im" record store, one record per sender,
 * and drives the chat screens from text commands. The constructor loads every record; storeMessage
 * parses an incoming message into its sender's history or a new one, updates unread counts and
 * time bounds, sorts and trims the list, saves the changed record and refreshes whichever screen
 * state points to. handleCommand dispatches command strings by prefix: showing the sender menu,
 * opening a conversation, prompting for and recording replies, and deleting one or all histories.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import calrarel.CalraRel;

public final class MessageInbox3
		implements Drawable
{
	/**
	 * Histories, one per sender name, kept ordered by newest message time (oldest first) and
	 * capped at 22 by sortAndTrim.
	 */
	private Vector entries;
	public long latestTime;
	/**
	 * Starts at 0 and only moves down, so it stays at or below 0; each reply takes the next lower
	 * value as its id.
	 */
	private long earliestTime;
	/**
	 * Sum of the per-history unread counts; buildMenu recomputes it, other methods adjust it in
	 * place.
	 */
	public int unreadCount;
	/**
	 * Screen state as set here: 0 nothing, 1 sender menu, 2 conversation, 3 reply prompt;
	 * storeMessage also reacts to 4.
	 */
	public byte state;
	/**
	 * After buildMenu, the name of the last history in list order that has unread messages.
	 */
	public String unreadFriend;
	public MenuPanel2 chatWindow;
	public MenuPanel2 replyWindow;
	/**
	 * Conversation last opened by buildPrivateMessages and cleared by buildMenu; replies are
	 * appended to it.
	 */
	private HistoryRecord currentEntry;
	/**
	 * Read by the conversation's back action: true only resets state, false reopens the sender
	 * menu.
	 */
	public boolean loaded;

	static
	{
		CalraRel.classLoaded( "dv" );
	}

	public MessageInbox3()
	{
		this.loadRecords();
	}

	public final void draw( final Graphics g )
	{
	}

	public final int resolveIndex( final int index )
	{
		return 0;
	}

	public final byte encode( final Vector list )
	{
		return 0;
	}

	/**
	 * Rebuilds the browse menu as a panel with a 5-pixel margin and returns true, or, with no
	 * histories, queues a notice, sets state and display mode to 0 and returns false.
	 */
	public final boolean showNextMessage()
	{
		if ( this.replyWindow != null )
		{
			MainScreen.world.panels.removeElement( this.replyWindow );
			this.replyWindow = null;
		}
		MainScreen.world.panels.removeElement( MainScreen.world.mainWindow );
		final String menu;
		if ( ( menu = this.buildMenu( false ) ) != null )
		{
			this.state = 1;
			if ( this.chatWindow != null )
			{
				// Removing the old window first keeps a single chat window in the panel list.
				MainScreen.world.panels.removeElement( this.chatWindow );
			}
			this.chatWindow = MainScreen.world.openMenu( menu, true );
			this.chatWindow.left = 5;
			this.chatWindow.top = 5;
			this.chatWindow.width = MainScreen.screenWidth - 10;
			this.chatWindow.bottom = MainScreen.screenHeight - 25;
			this.chatWindow.background = -1;
			this.chatWindow.border = 2;
			return true;
		}
		MainScreen.messageQueue.addElement( "<smg>{@22}目前您没有收到任何交友消息。" );
		MainScreen.world.displayMode = ( this.state = 0 );
		return false;
	}

	/**
	 * Returns 1 when a prefix matched, 0 otherwise; "<imold" passes on storeMessage's result.
	 */
	public final byte handleCommand( final String s )
	{
		byte result = 1;
		if ( s.startsWith( "<imshow" ) )
		{
			MainScreen.world.displayMode = 2;
			if ( !this.showNextMessage() )
			{
				MainScreen.world.displayMode = 0;
			}
			MainScreen.loadState = -1;
			MainScreen.messageQueue.addElement( "<msg>游戏中按两下#键也可进入私聊记录." );
			return result;
		}
		if ( s.startsWith( "<imold" ) )
		{
			// Stored like a live message: unread unless that sender's conversation is open.
			return this.storeMessage( s, false );
		}
		if ( s.startsWith( "<imAcc " ) )
		{
			int space;
			// The action word follows the name after the first space from index 7, so "<imAcc bob
			// look" gives name "bob" and action "look".
			if ( ( space = s.indexOf( " ", 7 ) ) < 0 )
			{
				MainScreen.world.displayMode = ( this.state = 0 );
				return result;
			}
			if ( s.startsWith( "look", space + 1 ) )
			{
				this.replyWindow = new MenuPanel2( 7 );
				this.replyWindow.background = -1;
				this.state = 2;
				// The conversation's buttons produce an "<imMsg" command; that branch reads the
				// name between index 7 and the last character and treats a final '0' as back.
				String header = "<qmsg(x:" + '\u001b' + "<imMsg ";
				final String friend = s.substring( 7, space );
				header = header + friend + ")(c:[1]回复|[0]返回)>";
				final String text = this.buildPrivateMessages( friend, header );
				MainScreen.world.showText( this.replyWindow, text, true );
			}
			else if ( s.startsWith( "info", space + 1 ) )
			{
				// Forwarded with the leading '<' swapped for '~'.
				MainScreen.enqueueMessage( "~" + s.substring( 1 ) );
			}
			else if ( s.startsWith( "photo", space + 1 ) )
			{
				MainScreen.enqueueMessage( "~" + s.substring( 1 ) );
			}
			else if ( s.startsWith( "fnd", space + 1 ) )
			{
				MainScreen.enqueueMessage( "~" + s.substring( 1 ) );
			}
			else if ( s.startsWith( "dsel", space + 1 ) )
			{
				// Name is taken up to the last space; the match loses its record, list entry and
				// unread count, then the menu is rebuilt.
				final String friend = s.substring( 7, s.lastIndexOf( ' ' ) );
				int i = 0;
				while ( i < this.entries.size() )
				{
					final HistoryRecord history = ( HistoryRecord ) this.entries.elementAt( i );
					if ( friend.equals( history.name ) )
					{
						this.unreadCount -= history.count;
						deleteEntry( history );
						this.entries.removeElement( history );
						this.showNextMessage();
						break;
					}
					++i;
				}
			}
			else if ( s.startsWith( "dall", space + 1 ) )
			{
				// The answer arrives as "<imSure" followed by the chosen digit.
				MainScreen.messageQueue.addElement( "<pmg(x:" + '\u001b' + "<imSure)(g:X)(c:[1]确定|[0]取消)>你确实要删除" + '\u001b' + "1全部" + '\u001b' + "a的信息吗？" );
			}
			else if ( s.startsWith( "flist", space + 1 ) )
			{
				this.state = 0;
				MainScreen.enqueueMessage( '\u001c' + "xy_flist" );
			}
			return result;
		}
		if ( s.startsWith( "<imSure" ) )
		{
			// Index 7 is the first character after the prefix; '1' wipes the store, the list and
			// the count.
			if ( s.charAt( 7 ) == '1' )
			{
				deleteEntry( null );
				this.entries.removeAllElements();
				MainScreen.world.displayMode = 1;
				this.state = 0;
				this.unreadCount = 0;
			}
			else
			{
				this.showNextMessage();
			}
			return result;
		}
		if ( s.startsWith( "<imDel " ) )
		{
			// A trailing '?' or '0' (the back button) cancels the deletion and returns to the list.
			if ( s.charAt( s.length() - 1 ) == '?' || s.charAt( s.length() - 1 ) == '0' )
			{
				this.showNextMessage();
			}
			else
			{
				final String friend = s.substring( 7, s.lastIndexOf( ' ' ) );
				int i = 0;
				while ( i < this.entries.size() )
				{
					final HistoryRecord history = ( HistoryRecord ) this.entries.elementAt( i );
					if ( friend.equals( history.name ) )
					{
						this.unreadCount -= history.count;
						deleteEntry( history );
						this.entries.removeElement( history );
						// While histories remain, the deletion menu is queued again so more can be
						// removed.
						if ( this.entries.size() > 0 )
						{
							MainScreen.messageQueue.addElement( this.buildMenu( true ) );
						}
						else
						{
							MainScreen.world.displayMode = 1;
							MainScreen.messageQueue.addElement( "<pmg(g:X)>您已经删除了全部的消息。" );
						}
						break;
					}
					++i;
				}
			}
			return result;
		}
		if ( s.startsWith( "<imMsg " ) )
		{
			if ( s.charAt( s.length() - 1 ) == '0' )
			{
				if ( this.loaded )
				{
					this.state = 0;
				}
				else
				{
					this.showNextMessage();
				}
			}
			else
			{
				// "<imMsg bob1" gives name "bob"; the prompt's reply returns as "<im bob say
				// <text>".
				final String friend = s.substring( 7, s.length() - 1 );
				final String prompt = "<input(@)(64)(x:" + '\u001b' + "<im " + friend + " say )>你要说什么？(空输入返回)";
				MainScreen.messageQueue.addElement( prompt );
				this.state = 3;
			}
			return result;
		}
		if ( s.startsWith( "<im " ) )
		{
			final int sayIndex;
			if ( ( sayIndex = s.indexOf( " say " ) ) > 0 )
			{
				// " say " has 5 characters, so text exists only when sayIndex < length - 5; "<im
				// bob say hi" has sayIndex 7 and length 14, 7 < 9. Empty input only brings the
				// conversation window back.
				if ( sayIndex < s.length() - 5 )
				{
					// The outbox gets the command without its leading '<'.
					MainScreen.outbox.addElement( s.substring( 1 ) );
					// own replies get decreasing negative ids
					this.earliestTime -= 1L;
					final String[] message;
					( message = new String[3] )[0] = "" + this.earliestTime;
					message[1] = "你回复道：" + s.substring( sayIndex + 5 );
					// Own replies are stored as already read.
					message[2] = "0";
					this.currentEntry.entries.addElement( message );
					saveEntry( this.currentEntry );
					MainScreen.world.showText( this.replyWindow, "<msg>" + message[1], true );
				}
				else
				{
					if ( this.replyWindow == null )
					{
						return result;
					}
					if ( !MainScreen.world.panels.contains( this.replyWindow ) )
					{
						MainScreen.world.panels.addElement( this.replyWindow );
					}
				}
				this.state = 2;
			}
			return result;
		}
		return 0;
	}

	public final byte storeMessage( final String s, final boolean markRead )
	{
		final String[] v = new String[7];
		final int open = s.indexOf( "(im:" );
		final int sep1 = s.indexOf( "\u001d", open );
		v[1] = s.substring( open + 4, sep1 );
		final int from1 = sep1 + 1;
		final int sep2 = s.indexOf( "\u001d", from1 );
		v[2] = s.substring( from1, sep2 );
		final int from2 = sep2 + 1;
		final int sep3 = s.indexOf( "\u001d", from2 );
		v[3] = s.substring( from2, sep3 );
		final int from3 = sep3 + 1;
		final int close = s.indexOf( ")", from3 );
		v[4] = s.substring( from3, close );
		final int bodyStart = s.indexOf( ">", close + 1 );
		v[5] = s.substring( bodyStart + 1 );
		// the message goes straight into the open conversation with its sender
		boolean showing = false;
		if ( this.state == 2 && v[2].equals( this.currentEntry.name ) )
		{
			showing = true;
		}
		// "1" marks the message unread, "0" read.
		v[6] = ( showing ? "0" : "1" );
		// markRead forces read and keeps the message out of the open conversation.
		if ( markRead )
		{
			showing = false;
			v[6] = "0";
		}
		if ( this.entries == null )
		{
			this.entries = new Vector();
		}
		final long time;
		if ( ( time = Long.parseLong( v[1] ) ) > this.latestTime )
		{
			this.latestTime = time;
		}
		// Only negative times lower earliestTime, keeping later reply ids below them.
		if ( time < 0L && this.earliestTime > time )
		{
			this.earliestTime = time;
		}
		int i = 0;
		// stays null when the message is already stored
		HistoryRecord history = null;
		search:
		{
			while ( i < this.entries.size() )
			{
				final HistoryRecord other = ( HistoryRecord ) this.entries.elementAt( i );
				boolean sameName = false;
				boolean duplicate = false;
				// A duplicate is the same sender with the same time string.
				if ( v[2].equals( other.name ) )
				{
					sameName = true;
					int j = 0;
					while ( j < other.entries.size() )
					{
						final String[] value = ( String[] ) other.entries.elementAt( j );
						if ( v[1].equals( value[0] ) )
						{
							duplicate = true;
							break;
						}
						++j;
					}
				}
				if ( !sameName )
				{
					++i;
					continue;
				}
				if ( !duplicate )
				{
					final String[] message;
					( message = new String[3] )[0] = v[1];
					message[1] = v[5];
					message[2] = v[6];
					other.entries.addElement( message );
					if ( "1".equals( v[6] ) )
					{
						++other.count;
						++this.unreadCount;
					}
					history = other;
				}
				// A matching sender ends the search whether or not the message was a duplicate;
				// leaving the loop normally means no sender matched, so a new history is created.
				break search;
			}
			final HistoryRecord created = history = new HistoryRecord();
			created.name = v[2];
			created.entries = new Vector();
			created.description = v[3];
			created.extra = v[4];
			final String[] message;
			( message = new String[3] )[0] = v[1];
			message[1] = v[5];
			message[2] = v[6];
			created.entries.addElement( message );
			this.entries.addElement( created );
			if ( "1".equals( v[6] ) )
			{
				++created.count;
				++this.unreadCount;
			}
		}
		// history is null only for duplicates, so nothing is updated or saved for them.
		if ( history != null && time > history.maxTime )
		{
			history.maxTime = time;
		}
		sortAndTrim( this.entries );
		if ( history != null )
		{
			saveEntry( history );
		}
		// showing can be true only in state 2, so in state 1 the menu is always rebuilt to show
		// new counts.
		if ( this.state == 1 )
		{
			if ( !showing )
			{
				this.showNextMessage();
			}
		}
		else if ( this.state == 4 )
		{
			if ( this.chatWindow != null )
			{
				MainScreen.world.panels.removeElement( this.chatWindow );
			}
			// State 4 gets the deletion menu rebuilt with the new message included.
			this.chatWindow = MainScreen.world.openMenu( this.buildMenu( true ), true );
		}
		else if ( showing )
		{
			MainScreen.world.showText( this.replyWindow, "<qmsg>" + v[5], true );
		}
		return 1;
	}

	/**
	 * Returns null when there are no histories. true builds the deletion menu, whose choices
	 * return as "<imDel"; false builds the browse menu, whose actions return as "<imAcc". Each
	 * history adds its name as the key, an unread marker, description, extra in brackets and
	 * message count in parentheses, and its count is summed into unreadCount.
	 */
	public final String buildMenu( final boolean b )
	{
		if ( this.entries.size() == 0 )
		{
			return null;
		}
		this.currentEntry = null;
		this.unreadCount = 0;
		final StringBuffer sb = new StringBuffer();
		if ( b )
		{
			sb.append( "<menu(x:" + '\u001b' + "<imDel )(g:X)(c:[ 1]删除|[ 0]返回)>要删除哪些？" );
		}
		else
		{
			sb.append( "<menu(x:" + '\u001b' + "<imAcc )(g:X)(c:[ look]查看消息|[ info]交友信息|[ photo]" + '\u001b' + "3交友相册|[ fnd]加为好友|[ dall]全部删除|[ dsel]选择删除)>{p}私聊记录|[ flist]{f}好友列表" );
		}
		for ( int i = 0; i < this.entries.size(); ++i )
		{
			final HistoryRecord his = ( HistoryRecord ) this.entries.elementAt( i );
			this.unreadCount += his.count;
			sb.append( "|[" );
			sb.append( his.name );
			sb.append( "]" );
			if ( his.count > 0 )
			{
				sb.append( "{nb} " );
				this.unreadFriend = his.name;
			}
			else
			{
				sb.append( "{b} " );
			}
			sb.append( his.description );
			sb.append( "[" );
			sb.append( his.extra );
			sb.append( "](" );
			sb.append( his.entries.size() );
			sb.append( ")" );
			sb.append( '\u0018' + "z" );
		}
		return sb.toString();
	}

	private String buildPrivateMessages( final String pName, final String baseStr )
	{
		final StringBuffer sb = new StringBuffer( baseStr );
		for ( int i = 0; i < this.entries.size(); ++i )
		{
			final HistoryRecord his = ( HistoryRecord ) this.entries.elementAt( i );
			if ( !pName.equals( his.name ) )
			{
				continue;
			}
			this.unreadCount -= his.count;
			for ( int j = 0; j < his.entries.size(); ++j )
			{
				final String[] value = ( String[] ) his.entries.elementAt( j );
				sb.append( value[1] );
				sb.append( '\u001a' );
				if ( "1".equals( value[2] ) )
				{
					value[2] = "0";
				}
			}
			if ( his.count > 0 )
			{
				his.count = 0;
				this.saveEntry( his );
			}
			this.currentEntry = his;
			break;
		}
		return sb.toString();
	}

	private void loadRecords()
	{
		RecordStore store = null;
		RecordEnumeration e = null;
		// On any exception the list keeps what was read so far; it is not sorted here.
		this.entries = new Vector();
		try
		{
			store = CalraRel.openRecordStore( "im", true, "dv" );
			e = store.enumerateRecords( null, null, false );
			while ( e.hasNextElement() )
			{
				final int recordID = e.nextRecordId();
				final byte[] bytes = store.getRecord( recordID );
				final HistoryRecord history = new HistoryRecord();
				history.load( bytes, recordID );
				if ( this.latestTime < history.maxTime )
				{
					this.latestTime = history.maxTime;
				}
				if ( this.earliestTime > history.minTime )
				{
					this.earliestTime = history.minTime;
				}
				this.entries.addElement( history );
			}
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		finally
		{
			if ( store != null )
			{
				try
				{
					store.closeRecordStore();
				}
				catch ( Exception ex )
				{
				}
			}
			if ( e != null )
			{
				try
				{
					e.destroy();
				}
				catch ( Exception ex2 )
				{
				}
			}
		}
	}

	// a null entry rewrites the whole store from the list
	private boolean saveEntry( final HistoryRecord history )
	{
		// Overwrites a stored history at the record id kept in version, or adds a new record and
		// keeps its id; a warning is queued below 2048 free bytes, but the write still goes ahead.
		// Returns true only when no exception occurred.
		boolean saved = false;
		RecordStore store = null;
		try
		{
			final byte[] bytes;
			if ( history != null )
			{
				store = CalraRel.openRecordStore( "im", true, "dv" );
				if ( store.getSizeAvailable() < 2048 )
				{
					MainScreen.messageQueue.addElement( "<pmg(g:X)>您的存储空间太小，请马上删除无用信息，否则将丢失最新发送给您的信息" );
				}
				bytes = history.toBytes();
				if ( history.loaded )
				{
					store.setRecord( history.version, bytes, 0, bytes.length );
				}
				else
				{
					history.version = store.addRecord( bytes, 0, bytes.length );
				}
				history.loaded = true;
			}
			else
			{
				// Recreating the store gives every history a fresh record id, stored back into
				// version.
				CalraRel.deleteRecordStore( "im", "dv" );
				store = CalraRel.openRecordStore( "im", true, "dv" );
				for ( int i = 0; i < this.entries.size(); ++i )
				{
					final HistoryRecord his = ( HistoryRecord ) this.entries.elementAt( i );
					final byte[] bytes2 = his.toBytes();
					his.version = store.addRecord( bytes2, 0, bytes2.length );
				}
			}
			saved = true;
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			if ( ex instanceof RecordStoreFullException )
			{
				MainScreen.messageQueue.addElement( "<pmg(g:X)>手机存储已满。请删除您的部分记录，以便空出空间。" );
			}
		}
		finally
		{
			if ( store != null )
			{
				try
				{
					store.closeRecordStore();
				}
				catch ( Exception ex )
				{
				}
			}
		}
		return saved;
	}

	// a null entry deletes the whole store
	private static boolean deleteEntry( final HistoryRecord hr )
	{
		// Clears the world's cached window first. A history never saved has no record, so nothing
		// is opened and the call still returns true.
		MainScreen.world.cachedWindow = null;
		boolean deleted = false;
		RecordStore store = null;
		try
		{
			if ( hr == null )
			{
				CalraRel.deleteRecordStore( "im", "dv" );
			}
			else
			{
				if ( hr.loaded )
				{
					store = CalraRel.openRecordStore( "im", true, "dv" );
					store.deleteRecord( hr.version );
				}
			}
			deleted = true;
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		finally
		{
			if ( store != null )
			{
				try
				{
					store.closeRecordStore();
				}
				catch ( Exception ex2 )
				{
				}
			}
		}
		return deleted;
	}

	// sorts by newest message time, oldest first, and keeps the 22 most recent
	private static void sortAndTrim( final Vector v )
	{
		// Selection sort on maxTime; times 5, 3, 9 end as 3, 5, 9, so the trim below drops the
		// oldest histories first.
		for ( int i = 0; i < v.size(); ++i )
		{
			int index = i;
			HistoryRecord history = ( HistoryRecord ) v.elementAt( i );
			for ( int j = i + 1; j < v.size(); ++j )
			{
				final HistoryRecord candidate = ( HistoryRecord ) v.elementAt( j );
				if ( candidate.maxTime < history.maxTime )
				{
					index = j;
					history = candidate;
				}
			}
			if ( index != i )
			{
				final HistoryRecord swapped = ( HistoryRecord ) v.elementAt( i );
				v.setElementAt( history, i );
				v.setElementAt( swapped, index );
			}
		}
		while ( v.size() > 22 )
		{
			v.removeElementAt( 0 );
		}
	}

	/**
	 * Repeats the static initializer's load notification.
	 */
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded( "dv" );
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
