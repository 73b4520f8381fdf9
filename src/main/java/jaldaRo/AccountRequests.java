/*
 * Builds XML pda_command request bodies for the account service and sends each one through a
 * single shared HttpRequester. Each request method sets the transport path and appends the fixed
 * parameters that loadParams filled in, plus its own fields. It then hands the buffer to send,
 * which returns the raw reply bytes, or null after showing a warning dialog. Four methods add a
 * session id from an earlier reply to the path as ;sid=, so they need that reply first. send
 * retries once after storing a new connection mode when the first attempt throws IOException.
 */
package jaldaRo;

import java.io.IOException;

import pub.Util;

public final class AccountRequests {
	/* Registration parameters */
	protected String spId;
	protected String serviceId;
	protected String softwareName;
	protected String softwareVersion;
	protected String phoneType;

	/**
	 * One HttpRequester serves every request. Each request method overwrites its path before
	 * calling send, so the last path set stays in place until the next call.
	 */
	private HttpRequester transport;
	private PortalController app;
	/**
	 * Mode read from the controller in loadParams. send replaces it and passes it to setMode when
	 * the first attempt fails with an IOException.
	 */
	private String connectionType;

	/**
	 * app must be assigned before loadParams, because loadParams reads app.getMode(). The
	 * transport is created afterwards, which works because loadParams never touches it.
	 */
	public AccountRequests(PortalController controller) {
		app = controller;
		loadParams();
		transport = new HttpRequester();
	}

	/**
	 * Refreshes connectionType from the controller and resets the five fixed parameters. It always
	 * returns true, so the result carries no failure signal.
	 */
	public final boolean loadParams() {
		connectionType = app.getMode();
		System.out.println(connectionType);
		spId = "YOUR_SP_ID";
		serviceId = "YOUR_SERVICE_ID";
		softwareName = "GL_chnchess_J2me_SEK300";
		softwareVersion = "1.0";
		phoneType = "J2me";
		return true;
	}

	/**
	 * Opens the transport and returns the reply bytes from sendRequest. It returns null on a
	 * SecurityException or on a second IOException, in both cases after a warning dialog that
	 * leads back to app.previousScreen. Callers must therefore handle a null result.
	 */
	public final byte[] send(StringBuffer request) {
		try {
			transport.open();
			return transport.sendRequest(request);
		} catch (SecurityException s) {
			Util.showMessage("警告", "网络连接失败，请重新连接", 1, app.previousScreen);
			return null;
		} catch (IOException s) {
			System.out.println("Change Connection Type");
			// retry once with the other connection type
			connectionType = connectionType == "1" ? "2" : "1";
			app.setMode(connectionType);
			try {
				// There is only one retry. Only IOException is caught around it, so any other
				// exception from this second attempt leaves send after the finally block has run.
				transport.open();
				return transport.sendRequest(request);
			} catch (IOException e) {
				Util.showMessage("警告", "网络连接失败，请重新连接！", 1,
						app.previousScreen);
				return null;
			}
		} finally {
			// Runs on every exit path: success, either null return, or a propagated exception. The
			// transport is therefore closed after each request.
			transport.close();
		}
	}

	/**
	 * First registration step. The Register1Req body carries only the fixed parameters, and the
	 * path has no session id.
	 */
	public final byte[] startRegistration() {
		transport.path = "accountWeb/account";
		StringBuffer url = new StringBuffer();
		url.append("<?xml version = \"1.0\" ?>\n");
		url.append("  <pda_command>\n");
		url.append("    <command_version>1.0</command_version>\n");
		url.append("    <command_name>Register1Req</command_name>\n");
		url.append("    <command_data_block>\n");
		url.append("      <sp_id>").append(spId).append("</sp_id>\n");
		url.append("      <service_id>").append(serviceId).append(
				"</service_id>\n");
		url.append("      <software_name>").append(softwareName).append(
				"</software_name>\n");
		url.append("      <software_version>").append(softwareVersion).append(
				"</software_version>\n");
		url.append("      <phone_type>").append(phoneType).append(
				"</phone_type>\n");
		url.append("      <reserved></reserved >\n");
		url.append("    </command_data_block>\n");
		url.append("  </pda_command>\n");
		return send(url);

	}

	/**
	 * Follows an earlier exchange. The sid is appended to the path as ;sid=<sid>, and the body
	 * adds the phone number in msisdn.
	 */
	public final byte[] completeRegistration(String sid, String msisdn) {
		transport.path = "accountWeb/account;sid=" + sid;
		StringBuffer url = new StringBuffer();
		url.append("<?xml version = \"1.0\" ?>\n");
		url.append("  <pda_command>\n");
		url.append("    <command_version>1.0</command_version>\n");
		url.append("    <command_name>Register2Req</command_name>\n");
		url.append("    <command_data_block>\n");
		url.append("      <sp_id>").append(spId).append("</sp_id>\n");
		url.append("      <service_id>").append(serviceId).append(
				"</service_id>\n");
		url.append("      <software_name>").append(softwareName).append(
				"</software_name>\n");
		url.append("      <software_version>").append(softwareVersion).append(
				"</software_version>\n");
		url.append("      <phone_type>").append(phoneType).append(
				"</phone_type>\n");
		url.append("      <msisdn>").append(msisdn).append("</msisdn>\n");
		url.append("      <reserved></reserved >\n");
		url.append("    </command_data_block>\n");
		url.append("  </pda_command>\n");
		return send(url);
	}

	/**
	 * Same session path form as completeRegistration. The body carries the chosen password in
	 * m_password instead of a phone number.
	 */
	public final byte[] setPassword(String sid, String password) {
		transport.path = "accountWeb/account;sid=" + sid;
		StringBuffer url = new StringBuffer();
		url.append("<?xml version = \"1.0\" ?>\n");
		url.append("  <pda_command>\n");
		url.append("    <command_version>1.0</command_version>\n");
		url.append("    <command_name>Register3Req</command_name>\n");
		url.append("    <command_data_block>\n");
		url.append("      <sp_id>").append(spId).append("</sp_id>\n");
		url.append("      <service_id>").append(serviceId).append(
				"</service_id>\n");
		url.append("      <software_name>").append(softwareName).append(
				"</software_name>\n");
		url.append("      <software_version>").append(softwareVersion).append(
				"</software_version>\n");
		url.append("      <phone_type>").append(phoneType).append(
				"</phone_type>\n");
		url.append("      <m_password>").append(password).append(
				"</m_password>\n");
		url.append("      <reserved></reserved >\n");
		url.append("    </command_data_block>\n");
		url.append("  </pda_command>\n");
		return send(url);
	}

	/**
	 * Sessionless request whose body adds only the phone number.
	 */
	public final byte[] requestPassword(String msisdn) {
		transport.path = "accountWeb/account";
		StringBuffer url = new StringBuffer();
		url.append("<?xml version = \"1.0\" ?>\n");
		url.append("  <pda_command>\n");
		url.append("    <command_version>1.0</command_version>\n");
		url.append("    <command_name>GetMPasswordReq</command_name>\n");
		url.append("    <command_data_block>\n");
		url.append("      <sp_id>").append(spId).append("</sp_id>\n");
		url.append("      <service_id>").append(serviceId).append(
				"</service_id>\n");
		url.append("      <software_name>").append(softwareName).append(
				"</software_name>\n");
		url.append("      <software_version>").append(softwareVersion).append(
				"</software_version>\n");
		url.append("      <phone_type>").append(phoneType).append(
				"</phone_type>\n");
		url.append("      <msisdn>").append(msisdn).append("</msisdn>\n");
		url.append("      <reserved></reserved >\n");
		url.append("    </command_data_block>\n");
		url.append("  </pda_command>\n");
		return send(url);
	}

	/**
	 * Sessionless request. The body carries the number, the current password in m_password and the
	 * replacement in m_newpassword.
	 */
	public final byte[] changePassword(String msisdn, String password,
			String newpassword) {
		transport.path = "accountWeb/account";
		StringBuffer url = new StringBuffer();
		url.append("<?xml version = \"1.0\" ?>\n");
		url.append("  <pda_command>\n");
		url.append("    <command_version>1.0</command_version>\n");
		url.append("    <command_name>ChangeMPasswordReq</command_name>\n");
		url.append("    <command_data_block>\n");
		url.append("      <sp_id>").append(spId).append("</sp_id>\n");
		url.append("      <service_id>").append(serviceId).append(
				"</service_id>\n");
		url.append("      <software_name>").append(softwareName).append(
				"</software_name>\n");
		url.append("      <software_version>").append(softwareVersion).append(
				"</software_version>\n");
		url.append("      <phone_type>").append(phoneType).append(
				"</phone_type>\n");
		url.append("      <msisdn>").append(msisdn).append("</msisdn>\n");
		url.append("      <m_password>").append(password).append(
				"</m_password>\n");
		url.append("      <m_newpassword>").append(newpassword).append(
				"</m_newpassword>\n");
		url.append("      <reserved></reserved>\n");
		url.append("    </command_data_block>\n");
		url.append("  </pda_command>\n");
		return send(url);
	}

	/**
	 * Sessionless start of subscribing. FeeTermsForm reads result_id, sessionid, fee_comment and
	 * picpass_bin from the reply.
	 */
	public final byte[] subscribe() {
		transport.path = "accountWeb/account";
		StringBuffer url = new StringBuffer();
		url.append("<?xml version = \"1.0\" ?>\n");
		url.append("  <pda_command>\n");
		url.append("    <command_version>1.0</command_version>\n");
		url.append("    <command_name>SubscribeReq</command_name>\n");
		url.append("    <command_data_block>\n");
		url.append("      <sp_id>").append(spId).append("</sp_id>\n");
		url.append("      <service_id>").append(serviceId).append(
				"</service_id>\n");
		url.append("      <software_name>").append(softwareName).append(
				"</software_name>\n");
		url.append("      <software_version>").append(softwareVersion).append(
				"</software_version>\n");
		url.append("      <phone_type>").append(phoneType).append(
				"</phone_type>\n");
		url.append("      <reserved></reserved >\n");
		url.append("    </command_data_block>\n");
		url.append("  </pda_command>\n");
		return send(url);
	}

	/**
	 * Confirms a subscription in the session given by sid. The user's code goes into pic_password,
	 * next to msisdn and m_password.
	 */
	public final byte[] confirmSubscription(String sid, String msisdn,
			String password, String code) {
		transport.path = "accountWeb/account;sid=" + sid;
		StringBuffer url = new StringBuffer();
		url.append("<?xml version = \"1.0\" ?>\n");
		url.append("  <pda_command>\n");
		url.append("    <command_version>1.0</command_version>\n");
		url.append("    <command_name>SubscribeConfirmReq</command_name>\n");
		url.append("    <command_data_block>\n");
		url.append("      <sp_id>").append(spId).append("</sp_id>\n");
		url.append("      <service_id>").append(serviceId).append(
				"</service_id>\n");
		url.append("      <software_name>").append(softwareName).append(
				"</software_name>\n");
		url.append("      <software_version>").append(softwareVersion).append(
				"</software_version>\n");
		url.append("      <phone_type>").append(phoneType).append(
				"</phone_type>\n");
		url.append("      <msisdn>").append(msisdn).append("</msisdn>\n");
		url.append("      <m_password>").append(password).append(
				"</m_password>\n");
		url.append("      <pic_password>").append(code).append(
				"</pic_password>\n");
		url.append("      <reserved></reserved>\n");
		url.append("    </command_data_block>\n");
		url.append("  </pda_command>\n");
		return send(url);
	}

	/**
	 * Sessionless start of cancelling. CancelSubscriptionForm reads result_id, sessionid and
	 * picpass_bin from the reply.
	 */
	public final byte[] unsubscribe() {
		transport.path = "accountWeb/account";
		StringBuffer url = new StringBuffer();
		url.append("<?xml version = \"1.0\" ?>\n");
		url.append("  <pda_command>\n");
		url.append("    <command_version>1.0</command_version>\n");
		url.append("    <command_name>UnSubscribeReq</command_name>\n");
		url.append("    <command_data_block>\n");
		url.append("      <sp_id>").append(spId).append("</sp_id>\n");
		url.append("      <service_id>").append(serviceId).append(
				"</service_id>\n");
		url.append("      <software_name>").append(softwareName).append(
				"</software_name>\n");
		url.append("      <software_version>").append(softwareVersion).append(
				"</software_version>\n");
		url.append("      <phone_type>").append(phoneType).append(
				"</phone_type>\n");
		url.append("      <reserved></reserved>\n");
		url.append("    </command_data_block>\n");
		url.append("  </pda_command>\n");
		return send(url);
	}

	/**
	 * Counterpart of confirmSubscription for cancelling. It uses the same ;sid= path and the same
	 * msisdn, m_password and pic_password fields.
	 */
	public final byte[] confirmUnsubscription(String sid, String msisdn,
			String password, String code) {
		transport.path = "accountWeb/account;sid=" + sid;
		StringBuffer url = new StringBuffer();
		url.append("<?xml version = \"1.0\" ?>\n");
		url.append("  <pda_command>\n");
		url.append("    <command_version>1.0</command_version>\n");
		url.append("    <command_name>UnSubscribeConfirmReq</command_name>\n");
		url.append("    <command_data_block>\n");
		url.append("      <sp_id>").append(spId).append("</sp_id>\n");
		url.append("      <service_id>").append(serviceId).append(
				"</service_id>\n");
		url.append("      <software_name>").append(softwareName).append(
				"</software_name>\n");
		url.append("      <software_version>").append(softwareVersion).append(
				"</software_version>\n");
		url.append("      <phone_type>").append(phoneType).append(
				"</phone_type>\n");
		url.append("      <msisdn>").append(msisdn).append("</msisdn>\n");
		url.append("      <m_password>").append(password).append(
				"</m_password>\n");
		url.append("      <pic_password>").append(code).append(
				"</pic_password>\n");
		url.append("      <reserved></reserved>\n");
		url.append("    </command_data_block>\n");
		url.append("  </pda_command>\n");
		return send(url);
	}

	/**
	 * Sessionless request sending the number and password for the account service to check.
	 */
	public final byte[] authenticate(String msisdn, String password) {
		transport.path = "accountWeb/account";
		StringBuffer url = new StringBuffer();
		url.append("<?xml version = \"1.0\" ?>\n");
		url.append("  <pda_command>\n");
		url.append("    <command_version>1.0</command_version>\n");
		url.append("    <command_name> AuthenticateReq</command_name>\n");
		url.append("    <command_data_block>\n");
		url.append("      <sp_id>").append(spId).append("</sp_id>\n");
		url.append("      <service_id>").append(serviceId).append(
				"</service_id>\n");
		url.append("      <software_name>").append(softwareName).append(
				"</software_name>\n");
		url.append("      <software_version>").append(softwareVersion).append(
				"</software_version>\n");
		url.append("      <phone_type>").append(phoneType).append(
				"</phone_type>\n");
		url.append("      <msisdn>").append(msisdn).append("</msisdn>\n");
		url.append("      <m_password>").append(password).append(
				"</m_password>\n");
		url.append("      <reserved></reserved>\n");
		url.append("    </command_data_block>\n");
		url.append("  </pda_command>\n");
		return send(url);
	}
}
