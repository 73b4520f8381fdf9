/*
 * Keeps a mobile number, a password and a mode as three records in the "glpda" record store and
 * steps the user through portal forms chosen by a state code. The constructor opens the store,
 * which loads the saved bytes into buffers, then creates the AccountRequests helper and remembers
 * the current screen. setState stores a state, shows a progress message and starts a thread on
 * this object; run then builds the form for that state and makes it current. The getters check the
 * buffers as numbers, and describeError maps result codes to message text.
 */
package jaldaRo;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import pub.Util;

import room.GLWorld;

//Drives the portal screens and keeps the user's mobile number,
//password and mode in the record store.
public final class PortalController implements Runnable {

	//use rms to store the mobile num....


	private RecordStore rs = null;
	/**
	 * Written by setState before it starts the thread, then read by run on that thread to pick a
	 * form.
	 */
	private int state; //used to control the menu flow.
	/**
	 * Raw bytes of records 1, 2 and 3; they stay null in the run that first creates the store, so
	 * the getters then return null, null and "1".
	 */
	private byte mobileBuffer[];
	private byte mengPasswordBuffer[];
	private byte modeBuffer[];

	/**
	 * Created with this controller in the constructor.
	 */
	protected AccountRequests portalHelper;
	protected GLWorld world;
	/**
	 * Taken from world.display.getCurrent() when the controller is built, before any portal form
	 * is shown.
	 */
	protected Displayable previousScreen;
	// Screen available to end-user.
	protected AgreementForm serviceTermsScreen;
	protected InputPhoneForm inputPhoneScreen;
	protected InputPasswordForm inputPasswordScreen;
	protected ClearRecordForm clearRecordScreen;
	protected RetrievePasswordForm retrievePasswordScreen;
	protected ChangePasswordForm changePasswordScreen;
	protected FeeTermsForm feeTermsScreen;
	protected CaptchaForm captchaScreen;
	protected CancelSubscriptionForm cancelSubscriptionScreen;
	protected BusinessAuthForm businessAuthScreen;



	// State codes controlling the flow of MIDlet.
	public static final int stateServiceTerms = 0;
	public static final int stateRetrievePassword = 1;
	public static final int stateChangePassword = 2;
	public static final int stateFeeTerms = 3;
	public static final int stateIdentity = 4;
	public static final int stateUnsubscribe = 5;
	public static final int stateClearRecord = 6;

	/**
	 * openRecordStore runs before world is set, so it must not use world.
	 */
	public PortalController(GLWorld world) {

		openRecordStore();
		this.world = world;
		portalHelper = new AccountRequests(this);
		previousScreen = this.world.display.getCurrent();
	}

	// Open persistant storage.
	public final void openRecordStore() {
		try {
			// The true argument creates the store if it does not exist.
			rs = RecordStore.openRecordStore("glpda", true);
			// The three records added to a new store get IDs 1, 2 and 3, the IDs the getRecord and
			// setRecord calls below use.
			if (rs.getNumRecords() == 0) { //First time, try to init record store.

				// Each placeholder is a single zero byte; on a later run it loads as a
				// one-character string that fails parseLong, so it counts as not set.
				byte[] tempb = new byte[1];
				tempb[0] = 0;
				rs.addRecord(tempb, 0, 1); //mobile
				rs.addRecord(tempb, 0, 1); //mengpwd
				rs.addRecord(tempb, 0, 1); //mode
			} else {
				mobileBuffer = rs.getRecord(1);
				mengPasswordBuffer = rs.getRecord(2);
				modeBuffer = rs.getRecord(3);

			}

		} catch (RecordStoreException ee) {
		}

	}

	/*return the mobile no., if not set or not numeric, return null.*/
	public final String getMobile() {
		String temps;
		try {


			temps = new String(mobileBuffer);
			// Only checks the digits; "13800000000" passes, while "", "abc" or a number too big
			// for a long throws and gives null.
			Long.parseLong(temps); //test if is a valid number.

			return temps;
		} catch (Exception e) {
			temps = null;
		}
		return temps;
	}

	/*return the mengpwd, if not set or not numeric, return null.*/
	public final String getMengPassword() {
		String temps;
		try {


			// A null buffer makes the String constructor throw, which the catch below turns into
			// null.
			temps = new String(mengPasswordBuffer);
			Long.parseLong(temps);
			return temps;
		} catch (Exception e) {
			temps = null;
		}
		return temps;
	}

	/*return the mode(calling number), if not set, return "1".*/
	public final String getMode() {
		String temps;
		try {


			temps = new String(modeBuffer);
			Long.parseLong(temps);
			return temps;
		} catch (Exception e) {
			System.out.println("Errrrr");
			// Both a null buffer and non-numeric bytes fall back to "1".
			temps = "1";
		}
		return temps;
	}

	public final void setMobile(String src) {
		// The buffer is updated before the write, so the getters return the new value even if
		// setRecord fails.
		this.mobileBuffer = src.getBytes();
		try {
			// Record-store failures are swallowed, and the caller is not told the value was not
			// saved.
			rs.setRecord(1, mobileBuffer, 0, mobileBuffer.length);
		} catch (InvalidRecordIDException ex) {
		} catch (RecordStoreNotOpenException ex) {
		} catch (RecordStoreException ex) {
		}
	}

	public final void setMengPassword(String src) {
		this.mengPasswordBuffer = src.getBytes();
		try {

			rs.setRecord(2, mengPasswordBuffer, 0, mengPasswordBuffer.length);

		} catch (InvalidRecordIDException ex) {
		} catch (RecordStoreNotOpenException ex) {
		} catch (RecordStoreException ex) {
		}
	}

	public final void setMode(String src) {
		this.modeBuffer = src.getBytes();
		try {

			rs.setRecord(3, modeBuffer, 0, modeBuffer.length);

		} catch (InvalidRecordIDException ex) {
		} catch (RecordStoreNotOpenException ex) {
		} catch (RecordStoreException ex) {
		}
	}

	public final void setState(int state) {
		this.state = state;
		// Only three states get their own message; every other state gets the generic sending
		// message.
		if (state == stateFeeTerms) {
			Util.showMessage("正在获取“收费条款”……");
		} else if (state == stateServiceTerms) {
			Util.showMessage("正在获取“梦网服务条款”……");
		} else if (state == stateIdentity) {
				Util.showMessage("正在验证用户身份……");
				// This 500 ms sleep and the BusinessAuthForm construction run on the caller's
				// thread, before the new thread starts.
				try {
					Thread.sleep(500);
				} catch (InterruptedException ex) {
				}
				businessAuthScreen = new BusinessAuthForm(this);
		}
		else {
			Util.showMessage("正在发送请求……");
		}

		// Every call starts a new thread, so two quick calls can run two forms' setup at the same
		// time.
		new Thread(this).start();
	}

	public final void run() {

		// Each case builds a fresh form, replacing the one in its field, and shows it.
		switch (state) {

			case stateServiceTerms: serviceTermsScreen = new AgreementForm(this);

				world.display.setCurrent(serviceTermsScreen);

				break;
			case stateClearRecord: clearRecordScreen = new ClearRecordForm(this);

				world.display.setCurrent(clearRecordScreen);
				break;
			case stateRetrievePassword: retrievePasswordScreen = new RetrievePasswordForm(this);

				world.display.setCurrent(retrievePasswordScreen);

				break;
			case stateChangePassword: changePasswordScreen = new ChangePasswordForm(this);
				world.display.setCurrent(changePasswordScreen);
				break;
			case stateFeeTerms: feeTermsScreen = new FeeTermsForm(this);

				world.display.setCurrent(feeTermsScreen);
				break;
			case stateUnsubscribe: cancelSubscriptionScreen = new CancelSubscriptionForm(this);

				world.display.setCurrent(cancelSubscriptionScreen);
				break;
			// Nothing to do here, since setState has already built businessAuthScreen for this
			// state.
			case stateIdentity: // identity screen is already shown by setState
				break;
			// An unknown state leaves the display unchanged.
			default:
				break;
		}
	}

	/*
	 * Error text generating method.
	 */
	public static final String describeError(int code) {
		String desc = null;
		// Code 0 is the only success case; each other known code returns its own fixed text.
		switch (code) {
			case 0:
				desc = "处理成功";
				break;

			case -801:
				desc = "发送密码失败。";
				break;
			case -800:
				desc = "与DSMP通信失败。";
				break;
			case -900:
				desc = "系统忙，无法响应。";
				break;
			case -273:
				desc = "更改密码失败，用户未注册。";
				break;
			case -272:
				desc = "获得密码失败，用户未注册。";
				break;
			case -271:
				desc = "更改梦网密码失败，原密码不正确。";
				break;
			case -261:
				desc = "请求按次计费（ITBS）失败，未知原因。";
				break;
			case -252:
				desc = "图片验证码无效。";
				break;
			case -251:
				desc = "SessionID无效。";
				break;
			case -243:
				desc = "注册失败，无法发送密码。";
				break;
			case -242:
				desc = "注册验证失败，梦网密码无效。";
				break;
			case -241:
				desc = "注册请求失败，用户已经注册。";
				break;
			case -232:
				desc = "取消订购请求失败，用户没有订购。";
				break;
			case -231:
				desc = "取消订购请求失败，未知原因。";
				break;
			case -223:
				desc = "订购请求失败。";
				break;
			case -222:
				desc = "订购请求失败，用户已经订购。";
				break;
			case -221:
				desc = "订购请求失败，未知原因。";
				break;
			case -213:
				desc = "用户鉴权失败，用户还没有注册。";
				break;
			case -212:
				desc = "用户鉴权失败，密码错误。";
				break;
			case -211:
				desc = "用户鉴权失败，未知原因。";
				break;
			case -203:
				desc = "业务鉴权失败，用户还未订购。";
				break;
			case -202:
				desc = "业务鉴权失败，用户还未注册。";
				break;
			case -201:
				desc = "业务鉴权失败，未知原因。";
				break;
			case -116:
				desc = "梦网密码错误。";
				break;
			case -115:
				desc = "无效的梦网密码。";
				break;
			case -114:
				desc = "无效的keyID。";
				break;
			case -113:
				desc = "无效的软件版本。";
				break;
			case -112:
				desc = "无效的服务商id。";
				break;
			case -111:
				desc = "无效的服务id。";
				break;
			case -110:
				desc = "无效的手机号码。";
				break;
			case -102:
				desc = "请求的数据有误。";
				break;
			case -101:
				desc = "请求的命令名称错误。";
				break;
			case -100:
				desc = "请求的xml语法错误。";
				break;
			// Errors for GL.
			case -1:
				desc = "未知错误";
				break;
			case -9:
				desc = "客户端未正确传送手机号码和梦网密码。";
				break;
			case -7:
				desc = "未获得手机号码，请输入手机号码、梦网密码及图片验证码。";
				break;
			case -8:
				desc = "未获得手机号码，请输入手机号码进行注册。";
				break;
			case -6:
				desc = "未获得手机号码，请输入手机号码和梦网密码。";
				break;
			case -300:
				desc = "与SP通讯失败。";
				break;
			default:
				// Unknown codes return the text with the number appended, so describeError(5) ends
				// in "5".
				desc = "不能解析的错误代码："+ code;
		}
		return desc;
	}

}
