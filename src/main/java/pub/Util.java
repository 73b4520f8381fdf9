/*
 * Static toolbox shared across the program: it holds global references (world, session, dialogs,
 * msgDialog) that must be set before the helpers using them run, routes message, dialog and
 * user-info display, and validates usernames and passwords. It also implements a zero-terminated
 * byte string format in which a byte below 0x80 is one character and a byte with the high bit set
 * starts a two-byte big-endian code converted by range offsets in toGbk and fromGbk. Rank titles
 * are built lazily from rankData, and images can be sliced into cells.
 */
package pub;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import room.GLWorld;
import room.PlayerData;
import room.RoomController;

public final class Util {
	public static  GLWorld world = null;
	public static SettingsStore session=null;
	public static MessageForm dialogs;
	public static MessageDialog msgDialog;
	public static boolean guestLogin=false;
	public static Image waitImage;
	public static byte[] rankData=null;
	public static String[] rankTitles=null;
	private static int rankTitleCount=0;
	private Util(){}
	public static final void playSound(){
		if(SettingsStore.soundEnabled){
			UiHelper.playTone(0);
		}
	}
	public static final boolean isOwnAccount(byte[] accountBytes) {
		if(0==compareBytes(session.getAccountBytes(),accountBytes)){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Requires a zero byte inside key. The result is the sum of key[i]*31^(len-1-i) over signed
	 * bytes with int wraparound, e.g. {'a','b',0} gives 97*31+98 = 3105; an empty string gives 0.
	 */
	public static final Integer hashBytes(byte[] key) {
		int length=0;
		int h = 0;
		while(key[length++]!=0); length--;
		if(length==0){
			return new Integer(0);
		}
		for(int i=0;i<length;i++){
			h+=key[i]*pow(31,length-1-i);
		}
		return new Integer(h);
	}
	/**
	 * a of 0 returns 0 even when b is 0; a negative b returns 1 because the loop never runs.
	 */
	public static final int pow(int a,int b){
		if(a==0){
			return 0;
		}
		if(b==0){
			return 1;
		}
		int result=1;
		for(int i=0;i<b;i++){
			result*=a;
		}
		return result;
	}
	/**
	 * Works like C strcmp on signed bytes: the result is the difference at the first mismatch or
	 * terminator. An array that ends without a zero acts as if followed by 0, so {'a'} and {'a',0}
	 * compare equal.
	 */
	public static final int compareBytes(byte[] u,byte[] v){
		int i = 0;
		try{
			while(u[i]!=0&&u[i] == v[i]){
				i++;
			}
			return (u[i]-v[i]);
		}catch(ArrayIndexOutOfBoundsException e){
			return (i<u.length?u[i]:0)-(i<v.length?v[i]:0);
		}
	}
	/**
	 * Unlike compareBytes, this needs equal lengths and compares bytes past any zero.
	 */
	public static final boolean equalBytes(byte[] u,byte[] v){
		int length0 = u.length;
		if(length0 != v.length){
			return false;
		}
		for(int i = 0;i<length0;i++){
			if(u[i]!=v[i]){
				return false;
			}
		}
		return true;
	}
	public static final void showMessage(String message,String text,int type,Displayable returnTo){
		dialogs.showMessage(message, text, type, returnTo);
	}
	public static final void showMessage(String message,String text,int type){
		dialogs.showMessage(message, text, type, null);
	}
	public static final void showMessage(String message,String text){
		dialogs.showMessage(message, text, 1, null);
	}
	public static final void showMessage(String text){
		dialogs.showMessage(null, text, 1, null);
	}
	public static final void showDialog(String question,RoomController listener,int action,int type){
		msgDialog.show(question,listener,action,type,null, null);
	}
	public static final void showInfo(String title,String info){
		dialogs.showInfo(title,info);
	}
	/**
	 * A null title shows help under the default help title; a non-null title with null help shows
	 * nothing.
	 */
	public static final void showHelp(String help,String title){
		if(title==null){
			showInfo("帮助", help);
		}else if(help!=null){
			showInfo(title,help);
		}
	}
	public static final void showUser(PlayerData user,boolean myself,String ip){
		if(null==user)return;
		if(ip!=null){
			// The IP is appended straight after describeUser's text, which already ends with a
			// newline.
			showUserInfo(describeUser(user,myself)+ip);
		}else{
			showUser(user,myself);
		}
	}
	public static final void showUser(PlayerData user,boolean myself){
		if(null==user)return;
		showUserInfo(describeUser(user,myself));
	}
	public static final void showUserInfo(String info){
		showInfo("用户信息",info);
	}
	/**
	 * clientType 11 selects the first type label and anything else the second; disconnectRate is
	 * divided by 100 in integer math, e.g. 1234 shows as 12%.
	 */
	public static final String describeUser(PlayerData user,boolean myself){
		return new String(((myself?"自己:":"用户:")+user.getName()+"\n")+
				("昵称:"+user.getNickName()+"\n")+
				("类型:"+(user.clientType==11?"手机用户\n":"PC机用户\n"))+
				("级别:"+(rankTitle(user.score)==null?"无":rankTitle(user.score))+"\n")+
				("积分:"+user.level+"\n")+
				("局数:"+user.getTotal()+"\n")+
				("胜率:"+user.getWinRate()+"%\n")+
				("断线:"+user.disconnectRate/100+"%\n"));
	}
	/**
	 * Returns null when valid, otherwise a message. Length must be 1 to 19; any char above 127
	 * fails, and strict mode additionally allows only '0'-'9', 'a'-'z' and '_'.
	 */
	public static final String checkUsername(String name,boolean strict){
		int length = name.length();
		if(0==length){
			return "用户名必须填写";
		}else if(length>19){
			return "用户名只能由英文字母、数字、或下划线组成,长度不能超过19个字符";
		}
		boolean ok=true;
		char c;
		for(int i=0;i<length;i++){
			c = name.charAt(i);
			if(c>127){
				ok = false;
				break;
			}
			if(strict&&(c<'0'||c>'9')&&(c<'a'||c>'z')&&(c!='_')){
				ok = false;
				break;
			}
		}
		if(!ok){
			return "用户名只能由英文字母、数字、或下划线组成,长度不能超过19个字符";
		}else{
			return null;
		}
	}
	/**
	 * Length must be 3 to 15, narrowed to 5 to 15 when strict, with chars in 32..127; strict also
	 * rejects ' and ;. For example, strict "abcd" fails on length and returns the strict message.
	 */
	public static final String checkPassword(String password,boolean strict){
		boolean ok=false;
		int length = password.length();
		if(0==length){
			return "密码必须填写";
		}else if((!strict||length>=5&&length<=15)
				&&length>=3&&length<=15){
			char c;
			ok = true;
			for(int i=0;i<length;i++){
				c = password.charAt(i);
				if(c>127||c<32){
					ok = false;
					break;
				}
				if(strict&&(c=='\''||c==';')){
					ok = false;
					break;
				}
			}
			if(ok){
				return null;
			}
		}
		if(strict){
			return "密码的长度必须在5-15之间,密码中不能有中文或下面两个字符' ;";
		}else{
			return "密码的长度必须在3-15之间,密码中不能有中文或下面两个字符' ;";
		}
	}
	/**
	 * Counts chars above 255 as 2, matching the bytes encodeString writes before its terminator,
	 * e.g. "a中" gives 3.
	 */
	public static final int displayWidth(String text){
		int length = text.length();
		if(0==length){
			return length;
		}
		int i=0;
		while(0<length--){
			i+=(text.charAt(length)>255)?2:1;
		}
		return i;
	}
	/**
	 * Counts characters, not bytes, from offset up to a zero or the array end; a high-bit byte
	 * consumes two bytes. decodeStringAt sizes its char array with this.
	 */
	public static final int countChars(byte[] text,int offset){
		int length = 0;
		int i = offset;
		while(i<text.length&&text[i]!=0){
			length++;
			if((text[i]&0x80)==0x80){
				i+=2;
			}else{
				i+=1;
			}
		}
		return length;
	}
	public synchronized final static byte[] allocBytes(int length){
		byte[] bytes=new byte[length];
		for(int i=0;i<length;i++){
			bytes[i]=0;
		}
		return bytes;
	}
	/**
	 * Always 8 uppercase digits with leading zeros: 255 gives "000000FF" and -1 gives "FFFFFFFF";
	 * adding 48 yields '0'-'9' and adding 55 yields 'A'-'F'.
	 */
	public final static String toHex(int a){
		char[] tmp=new char[8];
		for(int i=0;i<8;i++){
			tmp[i] = (char)((a>>(4*(7-i)))&0xf);
			if(tmp[i]<10){
				tmp[i]+=48;
			}else{
				tmp[i]+=55;
			}
		}
		return new String(tmp);
	}
	/**
	 * Returns null while rankData is unset; num at or beyond the title count is clamped to the
	 * last title, e.g. count 10 and num 25 return rankTitles[9].
	 */
	public static final String rankTitle(int num){
		if(null==rankData){
			return null;
		}
		if(rankTitles==null){
			initRankTitles();
		}
		if(num>=rankTitleCount){
			num=rankTitleCount-1;
		}
		return rankTitles[num];
	}
	/**
	 * rankData must hold a zero byte ending the spec. Entries are separated by ',' (44), and each
	 * plain entry becomes one title. An entry "[from?to]template", where ? is any single byte,
	 * expands to one title per value stepping toward to, e.g. "[1-3]L%dX" gives L1X, L2X, L3X. At
	 * most 256 titles fit.
	 */
	private final static void initRankTitles(){
		if(rankTitles!=null){
			return;
		}
		int start = 0;
		int position = 0;
		rankTitles = new String[256];
		byte[] bytes = new byte[32];
		int bi = 0;
		int i = 0;
		while(rankData[position]!=0&&position<rankData.length){
			if(91==rankData[position]){
				// 形如 [from]to 的区间项,按步长展开
				int from,to,step;
				position++;
				start = position;
				while(rankData[position]>=48&&rankData[position]<=57){
					position++;
				}
				from = Integer.parseInt(new String(rankData,start,position-start));
				position++;
				start = position;
				while(rankData[position]!=93){
					position++;
				}
				to = Integer.parseInt(new String(rankData,start,position-start));
				step = to>from?1:(-1);
				position++;
				start = position;
				while(rankData[position]!=0&&rankData[position]!=44){
					position++;
				}
				for(int value=from;;value+=step){
					rankTitles[i++]=formatEntry(rankData,start,position-start,value);
					if(value==to){
						if(44==rankData[position]){
							position++;
						}
						break;
					}
				}
			}else{
				bi = 0;
				while (rankData[position]!=0&&rankData[position]!=44 && position < rankData.length) {
					bytes[bi++] = rankData[position++];
				}
				bytes[bi] = 0;
				if (44 == rankData[position]) {
					position++;
				}
				rankTitles[i++] = decodeString(bytes);
			}
		}
		rankTitleCount=i;
	}
	/**
	 * The '%' and the byte after it are replaced by i; a range without '%' is returned whole,
	 * converted with the platform default charset rather than decodeString.
	 */
	private final static String formatEntry(byte[] data,int offset,int length,int i){
		String left=null;
		String right=null;
		byte[] bytes=new byte[256];
		int start = offset;
		int position = 0;
		while(start<data.length&&start<offset+length&&data[start]!='%'){
			bytes[position++]=data[start++];
		}
		if(start>=data.length||start>=offset+length){
			return new String(data,offset,length);
		}
		bytes[position]=0;
		left = decodeString(bytes);
		start+=2;
		position=0;
		while(start<data.length&&start<offset+length){
			bytes[position++]=data[start++];
		}
		bytes[position]=0;
		right = decodeString(bytes);
		return new StringBuffer(left).append(i).append(right).toString();
	}
	public final static String decodeString(byte[] data){
		return decodeStringAt(data,0);
	}
	/**
	 * An offset at or past the end returns null. A high-bit byte is joined with the next one
	 * big-endian, e.g. 0x8E 0x40 gives 0x8E40, which fromGbk maps back to U+4E00.
	 */
	public final static String decodeStringAt(byte[] data,int offset){
		if(offset>=data.length){
			return null;
		}
		char[] chars=new char[Util.countChars(data,offset)];
		int position = offset;
		int i=0;
		char tmp;
		while (position < data.length && data[position] != 0) {
			if((data[position]&0x80)==0x80){
				tmp = (char)data[position];
				tmp=(char)(tmp&0xff);
				tmp=(char)(tmp<<8);
				position++;
				tmp |= (((char)data[position])&0xff);
				chars[i] = fromGbk(tmp);
			}else{
				chars[i] = (char)data[position];
			}
			position++;
			i++;
		}
		return new String(chars);
	}
	/**
	 * A char up to 255 is written as one byte and a larger one as two big-endian bytes from toGbk;
	 * the array always ends with a zero.
	 */
	public final static byte[] encodeString(String text){
		byte[] data = new byte[Util.displayWidth(text)+1];
		int length = text.length();
		char tmp;
		int i=0;
		for(int j=0;j<length;j++){
			tmp = text.charAt(j);
			if(tmp<=255){
				data[i]=(byte)tmp;
			}else{
				tmp=toGbk(tmp);
				data[i]=(byte)((tmp>>8)&0xff);
				i++;
				data[i]=(byte)(tmp&0xff);
			}
			i++;
		}
		data[i]=0;
		return data;
	}
	/**
	 * Each range shifts by a fixed offset that fromGbk reverses, e.g. U+4E00 plus 0x4040 gives
	 * 0x8E40; unmapped chars get one fixed fallback code.
	 */
	private final static char toGbk(char tmp) {
		if(tmp<=255){
			return tmp;
		}
		int code = tmp&0xffff;
		if(code>=0x00a0&&code<=0x045f){
			return (char)(code+0x7f70);
		}else if(code>=0x2010&&code<=0x23ff){
			return (char)(code+0x63c0);
		}else if(code>=0x2460&&code<=0x26ff){
			return (char)(code+0x6360);
		}else if(code>=0x3000&&code<=0x33df){
			return (char)(code+0x5a60);
		}else if(code>=0x4e00&&code<=0x9faf){
			return (char)(code+0x4040);
		}else if(code>=0xe000&&code<=0xe8ff){
			return (char)code;
		}else if(code>=0xf8f0&&code<=0xfaff){
			return (char)(code-0x0fe0);
		}else if(code>=0xfe30&&code<=0xffff){
			return (char)(code-0x1300);
		}
		return (char)0x8901;
	}
	private final static char fromGbk(char tmp) {
		if(tmp<=255){
			return tmp;
		}
		int code = tmp&0xffff;
		if(code>=0x8010&&code<=0x83cf){
			return (char)(code-0x7f70);
		}else if(code>=0x83d0&&code<=0x87bf){
			return (char)(code-0x63c0);
		}else if(code>=0x87c0&&code<=0x8a5f){
			return (char)(code-0x6360);
		}else if(code>=0x8a60&&code<=0x8e3f){
			return (char)(code-0x5a60);
		}else if(code>=0x8e40&&code<=0xdfef){
			return (char)(code-0x4040);
		}else if(code>=0xe000&&code<=0xe8ff){
			return (char)code;
		}else if(code>=0xe910&&code<=0xeb1f){
			return (char)(code+0x0fe0);
		}else if(code>=0xeb30&&code<=0xecff){
			return (char)(code+0x1300);
		}
		return (char)0x25a1;
	}
	/**
	 * The result is indexed [column][row]. Each cell is filled with bgColor, then src is drawn
	 * shifted so cell (i,j) shows the region starting at (i*cellWidth, j*cellHeight), e.g. with a
	 * cell width of 16, cell (2,0) draws src at x -32.
	 */
	public static final Image[][] splitImage(Image src,int cellWidth,int cellHeight,int columns,int rows){
		Image [][]imgs = new  Image[columns][rows];
		Graphics g;
		for(int i=0;i<columns;i++){
			for(int j=0;j<rows;j++){
				imgs[i][j] = Image.createImage(cellWidth, cellHeight);
				g = imgs[i][j].getGraphics();
				g.setColor(UiHelper.bgColor);
				g.fillRect(0, 0, cellWidth, cellHeight);		
				g.drawImage(src, i*-cellWidth, j*-cellHeight, Graphics.TOP | Graphics.LEFT);}
		}		
		return imgs;
	}
	/**
	 * Reads little-endian 16-bit units, stopping at a 00 00 pair, start+length or the array end;
	 * an odd length drops the last byte, and bytes 0x41 0x00 give 'A'.
	 */
	public static final String readUnicode(byte[] data,int start, int length) {
		char[] chars = new char[length / 2];
		int val = 0;
		int offset = 0;
		for (int i = start; i < start + length && i < data.length;) {
			if (0 == data[i] && 0 == data[i + 1]) {
				break;
			}
			val = (data[i + 1] << 8) & 0xFF00 | (data[i] & 0xFF);
			i += 2;
			chars[offset++] = (char) val;
		}
		return new String(chars, 0, offset);
	}
}
