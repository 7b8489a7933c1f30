/*
 * Runtime method annotation for the API handler: a method other than response is invoked by name
 * only when it carries this annotation, and the annotation sets the login, admin, sysadmin,
 * extra-permission and HTTP-method checks applied before the call.
 */
package com.yy.web.request.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiAction {
    
    /**
     * 访问本方法，是否必须需要登录
     */
    public boolean login() default false;
    
    
    /**
     * 访问本方法，是否必须需要后台管理员权限
     */
    public boolean admin() default false;
    
    
    /**
     * 访问本方法，是否必须需要系统管理员权限
     */
    public boolean sysadmin() default false;
    
    
    /**
     * 是否有额外的权限需要，0为不需要额外权限
     */
    public int permission() default 0;
    
    
    /**
     * 支持哪些 Method 访问，
     * 不设置或为空则不限制
     */
    public Method[] methods() default {};
    
}
