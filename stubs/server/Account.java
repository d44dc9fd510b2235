package server;

import java.util.ArrayList;
import java.util.List;

/** An account: user name, password and its roles (at most three, as the role list shows). */
public final class Account {
	public final String user;
	public String password;
	public final List<Role> roles = new ArrayList<Role>();
	/** The first lines of the last log-in packets, newest last. */
	public final List<String> logins = new ArrayList<String>();

	public Account(String user, String password) {
		this.user = user;
		this.password = password;
	}
}
