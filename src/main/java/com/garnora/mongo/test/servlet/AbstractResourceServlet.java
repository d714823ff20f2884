package com.garnora.mongo.test.servlet;

import javax.servlet.http.HttpServlet;

/**
 * Base class of the servlets serving resources
 */
public abstract class AbstractResourceServlet extends HttpServlet {

}
