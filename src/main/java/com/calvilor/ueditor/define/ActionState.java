/*
 * Enumerates action status codes; UNKNOW_ERROR is the only constant declared.
 */
package com.calvilor.ueditor.define;

/**
 * 状态码
 */
public enum ActionState {

    UNKNOW_ERROR;

}
