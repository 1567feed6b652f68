package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the JS app host's marker of a module method that JS may call by name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
  /**
   * Weex's JSMethod also has an alias element naming the method for JS; this stub has only
   * uiThread.
   */
  boolean uiThread() default true;
}
