package com.garnora.mongo.test.utils.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Request parameters, JSON and error replies for servlets
 */
public class ServletUtils {

	/**
	 * Returns a request parameter, or the default value when it is absent or empty
	 */
	public static String getParamString(HttpServletRequest req, String name, String defaultValue) {
		String value = req.getParameter(name);
		return value==null || value.length()==0 ? defaultValue : value;
	}
	
	public static int getParamInt(HttpServletRequest req, String name, int defaultValue) {
		String value = getParamString(req, name, null);
		// A present value that is not a number throws NumberFormatException instead of giving the
		// default, e.g. count=many.
		return value==null ? defaultValue : Integer.parseInt(value);
	}
	
	public static double getParamDouble(HttpServletRequest req, String name, double defaultValue) {
		String value = getParamString(req, name, null);
		// Only an absent or empty value gives the default; other text must parse.
		return value==null ? defaultValue : Double.parseDouble(value);
	}
	
	public static void writeJson(HttpServletResponse resp, String json) throws IOException {
		resp.setContentType("application/json");
		// Set before getWriter, which fixes the encoding of the response.
		resp.setCharacterEncoding("UTF-8");
		resp.getWriter().write(json);
	}
	
	/**
	 * Sets the status and writes the message as the response body; a given cause is logged
	 */
	public static void sendHttpError(HttpServletResponse resp, int status, String message, Throwable cause) throws IOException {
		if (cause!=null) {
			cause.printStackTrace();
		}
		resp.setStatus(status);
		resp.setContentType("text/plain");
		resp.setCharacterEncoding("UTF-8");
		resp.getWriter().write(message);
	}
}
