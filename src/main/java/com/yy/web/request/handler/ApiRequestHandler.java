/*
 * Routes an API request path to a responder class and calls one of its public no-argument methods,
 * turning the result into a StatuscodeMap. doRequest splits the API URI so the last segment is the
 * action and the segments before it form the router key (only the first segment when it is
 * buildApi). It then resolves and instantiates the class, calls copyTo on it and passes it to
 * requestRouter. requestRouter tries a method named response first and falls back to the action
 * name, and invokeMethod applies the ApiAction checks before invoking. Each return helper builds
 * an error map and also stores it in requestContent.
 */
package com.yy.web.request.handler;

import com.yy.log.Logger;
import com.yy.statuscode.StatuscodeMap;
import com.yy.statuscode.StatuscodeTypeMap;
import com.yy.web.Responsor;
import com.yy.web.config.SystemConfig;
import com.yy.web.request.abstracts.ApiRequestAbstract;
import com.yy.web.request.annotation.ApiAction;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class ApiRequestHandler extends ApiRequestAbstract{
    
    /**
     * Method name tried first on every responder; unlike action methods it is invoked even without
     * the ApiAction annotation.
     */
    private static final String INTERFACE_DO_METHOD = "response";
    /**
     * Router prefix whose key is only the first path segment, not the joined path.
     */
    private static final String BUILD_API = "buildApi";
    
    public ApiRequestHandler(HttpServletRequest request, HttpServletResponse response) {
        super(request, response);
    }

    @Override
    public boolean filter(){
        return true;
    }
    
        
    @Override
    public StatuscodeMap doRequest(){
        StatuscodeMap sm = new StatuscodeMap();
        
        // OPTIONS 请求，直接返回成功
        if(getRequest().getMethod().toUpperCase().equals("OPTIONS")){
            sm.setCode(1);
            this.requestContent = sm;
            return sm;
        }

        String apiUri = getRequestApiUri();
        // Example: for an API URI of user/info/get, paths is [user, info, get], so the router key
        // becomes user/info and the action is get. A single segment such as get gives length 1 and
        // a 404.
        String[] paths = apiUri.split("/");
        int pathsLength = paths.length;
        if(pathsLength <= 1){
            return return404();
        }
        
        String routerPath = paths[0];
        
        // For buildApi/x/y the key stays buildApi while the action is still y, so the middle
        // segments take no part in routing.
        if(!BUILD_API.equals(routerPath)){
            for(int i = 1;i < pathsLength - 1; i++)
                routerPath += "/" + paths[i];
        }
        
        String apiAction = paths[ pathsLength - 1 ];
        
        Class<?> actionClass = getRouter(routerPath);
        
        if( ! SystemConfig.isRouteDisabled() )
            actionClass = forClass( actionClass );
        
        // A null class from routing (or from forClass when routing is enabled) means no responder
        // exists for the key, so the result is 404.
        if(actionClass != null){
            try {
                Responsor instancedClass = (Responsor) newClass(actionClass);
                // With the example above the base URI is /api/user/info/.
                instancedClass.setBaseUri("/api/" + routerPath + "/");
                copyTo(instancedClass);
                sm = requestRouter(instancedClass, apiAction);
                this.requestContent = sm;
            } catch (Exception e) {
                // Any failure while instantiating, casting or routing is logged, and the request
                // is reported as 500.
                Logger.printStackTrace( e );
                sm = null;
            }
            if(sm == null){
                return return500();
            }else {
                return sm;
            }
        }else {
            return return404();
        }
    }
    
    
    /**
     * The action method is tried only when response gives null, that is when it is absent, does
     * not return one of the two map types, or returns something else. If both attempts give null
     * the result is 404; an error map from a failed check or a thrown exception is returned as is.
     */
    public StatuscodeMap requestRouter(Responsor responsor, String apiAction){
        StatuscodeMap sm = invokeMethod(responsor, INTERFACE_DO_METHOD);
        if(sm == null){  // 无法获得 返回值 方式的代码，尝试 直接访问方式
            sm = invokeMethod(responsor, apiAction);
        }
        if(sm != null){
            return sm;
        }else {
            return return404();
        }
    } 
    
    
    /**
     * Class.getMethod finds public no-argument methods, including inherited ones. Null means not
     * callable, so the caller can fall back, while a failed check or a thrown exception yields an
     * error map instead.
     */
    private StatuscodeMap invokeMethod(Responsor responsor, String methodName){
        try {
            Method method = responsor.getClass().getMethod( methodName );
            if(method == null){
                return null;
            }else {
                
                boolean isInterfaceMethod = methodName.equals( INTERFACE_DO_METHOD );
                boolean isAnnotationMethod = method.isAnnotationPresent(ApiAction.class);
                
                if( isInterfaceMethod || (! isInterfaceMethod && isAnnotationMethod ) ){  //如果不是接口调用，则必须具有 ApiAction 注解
                    boolean invoke = false;
                    // Only methods declared to return StatuscodeMap or StatuscodeTypeMap are
                    // invoked; any other return type leaves invoke false and the method returns
                    // null.
                    if(method.getReturnType() != void.class){
                        if(
                                method.getReturnType() == StatuscodeMap.class || 
                                method.getReturnType() == StatuscodeTypeMap.class
                        ){
                            // A response method without the annotation runs with no checks.
                            // Annotated methods are checked in order: HTTP method, then extra
                            // permission, then login and role.
                            if(isAnnotationMethod){
                                ApiAction apiAction = method.getAnnotation( ApiAction.class );
                                
                                boolean mustLogin = apiAction.login();
                                boolean mustAdmin = apiAction.admin();
                                boolean mustSysadmin = apiAction.sysadmin();
                                
                                boolean isLogin = this.isLogin();
                                boolean isAdmin = this.isAdmin();
                                boolean isSysadmin = this.isSysadmin();
                                
                                String requestMethod = this.getRequest().getMethod().toUpperCase();
                                com.yy.web.request.annotation.Method[] methods = apiAction.methods();
                                
                                boolean methodable = false;
                                // Example: with methods {GET, POST}, a PUT request leaves
                                // methodable false and gets a 2003002 error, while an empty array
                                // allows any request method.
                                if(methods != null && methods.length != 0){
                                    for(com.yy.web.request.annotation.Method m : methods){
                                        if(m.name().equals(requestMethod)){
                                            methodable = true;
                                            break;
                                        }
                                    }
                                }else{
                                    methodable = true;
                                }
                                
                                if( ! methodable )
                                    return returnRequestMethodError( requestMethod, methods );
                                
                                if( apiAction.permission() != 0 && ! isSysadmin )  //额外权限没有授予来源，只有系统管理员拥有
                                    return returnHaventPermission();
                                
                                if(mustLogin || mustAdmin || mustSysadmin ){
                                    
                                    // Login is checked first, so a caller who is not logged in
                                    // gets 2002001 even when a role is also required.
                                    if(!isLogin){
                                        return returnNotLogin();
                                    }else {
                                        if(mustAdmin || mustSysadmin){
                                                // A sysadmin passes either requirement, and an admin
                                                // passes only when admin alone is required. With
                                                // admin=true and sysadmin=true, an admin who is not
                                                // a sysadmin gets 2002002.
                                                if( 
                                                        (mustAdmin && isAdmin && !mustSysadmin) ||
                                                        isSysadmin
                                                ){
                                                    invoke = true;
                                                }else if(mustSysadmin && isSysadmin){
                                                    invoke = true;
                                                }else {
                                                    return returnHaventPermission();
                                                }
                                        }else{
                                            invoke = true;
                                        }
                                    }
                                }else {
                                    invoke = true;
                                }
                                
                                
                            }else{
                                invoke = true;
                            }
                        }
                    }
                    if(invoke){
                        Object result = method.invoke( responsor );
                        return parseResposneResult(result);
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            // A missing method gives null so requestRouter can try the next name.
            return null;
        } catch (Exception e){
            
            // Unlike return500, this map carries the exception message and the Class.method name.
            // Because it is non-null, requestRouter does not fall back to the action method.
            String action = responsor.getClass().getName() 
                    + "."  + methodName;
            
            StatuscodeMap sm = new StatuscodeMap();
            sm.setCode( 1005002 );
            sm.setDescription("500 错误，服务端代码错误，description["+e.getMessage()+"]，action["+action+"]");
            
            Logger.printStackTrace(action, e);
            
            return sm;
        }
        return null;
    }


    /**
     * These builders record their map in requestContent as well as returning it, so the stored
     * content shows the error.
     */
    public StatuscodeMap return404(){
        StatuscodeMap sm = new StatuscodeMap();
        sm.setCode( 1005001 );
        sm.setDescription("404 错误，没有可用接口" );
        this.requestContent = sm;
        return sm;
    }
    
    
    public StatuscodeMap return500(){
        StatuscodeMap sm = new StatuscodeMap();
        sm.setCode( 1005002 );
        sm.setDescription("500 错误，服务端代码错误" );
        this.requestContent = sm;
        return sm;
    }
    
    
    public StatuscodeMap returnNotLogin(){
        StatuscodeMap sm = new StatuscodeMap();
        sm.setCode( 2002001 );
        sm.setDescription("未登录的" );
        this.requestContent = sm;
        return sm;
    }
    
    
    public StatuscodeMap returnHaventPermission(){
        StatuscodeMap sm = new StatuscodeMap();
        sm.setCode( 2002002 );
        sm.setDescription( "没有足够的权限" );
        this.requestContent = sm;
        return sm;
    }
    
    
    public StatuscodeMap returnRequestMethodError(String current, com.yy.web.request.annotation.Method[] expected){
        // Joins the allowed methods with ", " for the error message.
        String expectedStr = StringUtils.join(expected, ", ");
        
        StatuscodeMap sm = new StatuscodeMap();
        sm.setCode( 2003002 );
        sm.setDescription("请求的 method 不正确， 当前是 " +current+ " ，期望是 " + expectedStr );
        this.requestContent = sm;
        return sm;
    }
    
    
    /**
     * Unwraps the invoked result; anything other than the two map types, null included, becomes
     * null.
     */
    private StatuscodeMap parseResposneResult(Object result){
        if( result instanceof StatuscodeMap){
            return (StatuscodeMap) result;
        }else if( result instanceof StatuscodeTypeMap){
            return ((StatuscodeTypeMap<?>) result).toStatuscodeMap();
        }else{
            return null;
        }
    }

}
