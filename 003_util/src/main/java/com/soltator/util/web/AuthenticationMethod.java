package com.soltator.util.web;

/**
 * How a web client authenticates; BASIC sends the credentials preemptively.
 */
public enum AuthenticationMethod {
    BASIC
}
