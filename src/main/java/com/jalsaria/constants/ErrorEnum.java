package com.jalsaria.constants;

/**
 * Error codes of device requests. A code's ordinal is its message number in ErrorDefine
 * (Text_err_msg_1 to Text_err_msg_14); ERROR_SUCCESS has none.
 */
public enum ErrorEnum
{
	ERROR_SUCCESS,
	ERROR_CONNECT_FAILED,
	ERROR_AUTH_FAILED,
	ERROR_NO_PRIVILEGE,
	ERROR_NON_SUCCESS,
	ERROR_CONNECTION_FULL,
	ERROR_ANOTHER_ADMIN,
	ERROR_TIMEOUT,
	ERROR_NO_PB_DATA,
	ERROR_BRANDID,
	ERROR_UNSUPPORT,
	ERROR_NO_EVENT,
	ERROR_BAD_REPLY,
	ERROR_NO_CHANNEL,
	ERROR_UNKNOWN
}
