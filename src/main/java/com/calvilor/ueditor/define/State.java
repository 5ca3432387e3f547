/*
 * Describes a result that reports success, holds named text or number values, and renders JSON.
 */
package com.calvilor.ueditor.define;

public interface State {

    public boolean isSuccess ();

    public void putInfo ( String name, String val );

    public void putInfo ( String name, long val );

    public String toJSONString ();

}
