// Stand-in for the app's Gson instance (not the real one): hands on to the served Gson.
package com.google.gson;

public class d_2 {
    private final Gson gson = new Gson();

    public JsonElement l(Object src) { return gson.toJsonTree(src); }
}
