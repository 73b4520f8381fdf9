package pub;

public interface ValueListener2 {
	public void onValue(Object item,int id);
	public void onFlag(Object item,boolean checked);
}
