/*
 * Runtime annotation that the response factory reads by reflection to match a reply's service id
 * and its command id, the latter compared as text.
 */
package com.netease.nimlib.biz.response;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The service id and command id (in decimal) of the reply a response class parses.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Command {
    int service();

    String method();
}
