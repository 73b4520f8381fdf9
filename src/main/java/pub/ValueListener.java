/*
 * Callback taking an integer event id and an arbitrary data object.
 */
package pub;

public interface ValueListener {
	 void onEvent(int eventId, Object data);
}
