/*
 * Stand-in for the platform's sign-in, which is not part of this project:
 * signIn.do?userId=…&instId=…&realAdmin=Y|N puts that user into the HTTP session,
 * where LoginManager.getLogin() finds it on each later request.
 */
package jes.stub;

import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SignInController {

	@RequestMapping("signIn.do")
	@ResponseBody
	public String signIn(@RequestParam("userId") String userId, @RequestParam("instId") String instId,
			@RequestParam(value = "realAdmin", defaultValue = "N") String realAdmin, HttpSession session) {
		session.setAttribute("userId", userId);
		session.setAttribute("instId", instId);
		session.setAttribute("realAdmin", realAdmin);
		return "signed in: " + userId;
	}
}
