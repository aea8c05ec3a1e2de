/*
 * Supplies the server domain that the base class stores and builds all URLs from.
 */
package com.gardevex;

import com.gardevex.app.App;

public class Application extends App {

    @Override
    public String getDomain() {
        return "app-domain.example";
    }
}
