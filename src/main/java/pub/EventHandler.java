/*
 * Callback contract for reporting an item's integer id or its checked state.
 */
package pub;

public interface EventHandler {
	public void onValue(Object item,int id);
	public void onFlag(Object item,boolean checked);
}
