/*
 * Codes and Bundle keys shared by the tasks and their handler. onPostExecute stores a task id and
 * an outcome code under the two keys, so one handler can tell the tasks apart.
 */
package com.velvevex.lidlapp.webservices;

public class WebConstants {

	public static final int SERVICE_NOT_AVAILABLE = 1002;
	public static final int CONNECTION_ERROR = 1001;

	public static final int RESPONSE_EXITCODE_SUCCESS = 2000;
	public static final int RESPONSE_EXITCODE_ERROR = 2001;

	public static final String RESPONSE_CODE_PARAM = "RESPONSE_CODE";
	public static final String TASK_ID_PARAM = "TASK_ID";
	
	public static final int LOGIN_TASK_ID=0;
	public static final int SESSION_TASK_ID=1;
	public static final int POSTSCORE_TASK_ID=2;
	public static final int GETSCORE_TASK_ID=3;
}
