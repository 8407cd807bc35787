package com.pelmerex.commands;

/**
 * The logins a GeoQAuthenticate repeats when its token has expired.
 */
public interface ILogin {

	public void loginAsApplication() throws Exception;

	public void loginAsUser() throws Exception;

	public void loginAsDevice() throws Exception;

	public void loginAsAnonymous() throws Exception;
}
