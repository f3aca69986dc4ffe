/*
 * Holds a key and token pair read from a server reply.
 */
package com.renravio.launcher.model.bean;

import java.io.Serializable;

public class UploadKey implements Serializable {
    public String key;
    public String token;
}
