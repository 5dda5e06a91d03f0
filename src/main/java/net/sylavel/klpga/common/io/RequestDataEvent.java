/*
 * Carries a request's result code and, on success, the response text. The code also indexes a
 * table of user messages, which getMessage returns.
 */
package net.sylavel.klpga.common.io;

public class RequestDataEvent {
	/**
	 * Each code is the index of its message in arrMessage, so the two lists must stay in the same
	 * order.
	 */
	public static int CODE_COMPLETE = 0;
	public static int CODE_IO_EXCEPTION = 1;
	public static int CODE_INVALID_REQUEST = 2;
	public static int CODE_INVALID_SERVER = 3;
	public static int CODE_SVR_CONSTRUCTION = 4;
	public static int CODE_OTHER_EXCEPTION = 5;
	
	/**
	 * Stays null for failure events and for the constructors without data.
	 */
	private String receiveData = null;
	private final String[] arrMessage = {"데이터 전송에 성공하였습니다.",
			"네트워크를 연결이 올바르지 않습니다. 확인하여 주십시오.",
			"서버요청이 잘못되었습니다.",
			"서버 정보가 올바르지 않습니다.",
			"서버가 공사중에 있습니다. 잠시 후에 다시 이용하십시오.",
			"시스템에 문제가 발생하였습니다."};
	private int code = 0;
	
	public RequestDataEvent(){	}
	public RequestDataEvent(int code){
		this.code = code;
	}
	public RequestDataEvent(int code, String receiveData){
		this.code = code;
		this.receiveData = receiveData;
	}
	
	public int getCode()
	{
		return code;
	}
	
	public void setCode(int code)
	{
		this.code = code;
	}
	
	/**
	 * Valid codes are 0 to 5; CODE_IO_EXCEPTION (1), for example, returns the second message.
	 */
	public String getMessage()
	{
		return arrMessage[code];
	}
	
	public String getReceiveData(){
		return receiveData;
	}
}
