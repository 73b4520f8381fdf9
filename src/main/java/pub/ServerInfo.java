/*
 * Holds one server entry's host, port, address, raw name bytes, full flag and member count, and
 * formats it for display, e.g. a full server named X with 3 members shows as "(满)X(3人)".
 */
package pub;

public final class ServerInfo {
	public String host = null;
	public int port = 0;
	public String ipAddress = null;
	public byte[] nameBytes = null;
	private String decodedName = null;
	public boolean full = false;
	public int memberCount = 0;

	/**
	 * Decodes nameBytes once and caches the result, so later changes to nameBytes are not
	 * reflected.
	 */
	public final String getName(){
		if(decodedName==null){
			decodedName = Util.decodeString(nameBytes);
		}
		return decodedName;
	}
	public final String getDisplayName(){
		return new StringBuffer((full?"(满)":"")).append(getName())
				.append("(").append(memberCount).append("人").
				append(")").toString();
	}
}
