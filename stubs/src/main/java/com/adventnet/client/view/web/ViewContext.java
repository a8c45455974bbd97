/* Stand-in for the host platform: the request and the name of the view being shown. */
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {
    private final HttpServletRequest request;
    private final Model model;

    public ViewContext(String viewName, HttpServletRequest request) {
        this.request = request;
        this.model = new Model(viewName);
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public Model getModel() {
        return model;
    }

    public static class Model {
        private final String viewName;

        Model(String viewName) {
            this.viewName = viewName;
        }

        public String getViewName() {
            return viewName;
        }
    }
}
