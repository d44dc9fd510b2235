package calrarel;

import javax.microedition.midlet.MIDlet;

/**
 * The superclass of the converted MIDlets; the host starts them as plain MIDlets.
 */
public abstract class FakeMIDlet extends MIDlet {
}
