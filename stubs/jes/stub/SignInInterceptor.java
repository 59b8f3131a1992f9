/*
 * Stand-in for the platform's sign-in check: a handler request with nobody signed in
 * (see SignInController) is answered 401.
 */
package jes.stub;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.pub.runtime.LoginManager;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class SignInInterceptor extends HandlerInterceptorAdapter {

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {
		if (LoginManager.getLogin() != null) {
			return true;
		}
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "not signed in: signIn.do?userId=...&instId=...");
		return false;
	}
}
