/*
 * Static helpers that render text through TemplateUtil.velocity after filling a data map with
 * system settings, host addresses or request details. replaceAll chains the passes: system values,
 * then host values, then request values or a plain render, with each pass rendering the output of
 * the previous one. Overloads with fewer arguments pass null, and each pass replaces a null data
 * map with a fresh one.
 */
package com.yy.web.request.handler;

import com.yy.log.Logger;
import com.yy.util.MapValue;
import com.yy.util.StringUtil;
import com.yy.util.TemplateUtil;
import com.yy.web.Responsor;
import com.yy.web.config.SystemConfig;
import com.yy.web.config.WebHosts;
import com.yy.web.config.struct.WebHostStruct;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class Template {
    
    public static String render( String content ){
        return render( content , null );
    }
    
    public static String render( String content, MapValue data ){
        return TemplateUtil.velocity(content, data);
    }
    
    
    public static String replaceAll( String content ){
        return replaceAll( content, null, null );
    }
    
    
    public static String replaceAll( String content, MapValue data ){
        return replaceAll( content, null, data  );
    }
    
    
    public static String replaceAll( String content, Responsor responsor ){
        return replaceAll( content, responsor, null );
    }


    public static String replaceAll( String content, Responsor responsor, MapValue data ){
        // With a non-null data map, replaceSystem adds a sys entry that later passes see. With
        // null, each pass builds its own map and sys is not carried on.
        content = replaceSystem( content, data );

        content = replaceHost( content, data );
        
        if( responsor != null ){
            return replaceRequest( content, responsor, data ); // 请求参数等输出不再作为模板渲染
        }

        // Without a responsor the last pass renders data only, so request values are not
        // available.
        return render( content, data );
    }
    
    
    public static String replaceSystem( String content ){
        return replaceSystem( content, null );
    }
    
    
    public static String replaceSystem( String content, MapValue data ){
        data = data == null ? new MapValue() : data ;
        
        MapValue map = new MapValue();

        map.put("id", SystemConfig.getId());
        map.put("name", SystemConfig.getName());
        map.put("appId", SystemConfig.getAppId());
        map.put("version", SystemConfig.getVersion());
        map.put("mode", SystemConfig.getMode());
        map.put("defaultFactory", SystemConfig.getDefaultFactory());
        map.put("systemPath", SystemConfig.getSystemPath());

        data.put("sys", map);
        
        // Renders with map rather than data, so in this pass the system values are reached
        // directly by key; later passes reach them under sys.
        return render(content, map);
    }
    
    
    public static String replaceHost( String content ){
        return replaceHost( content, null, null );
    }
    
    
    public static String replaceHost( String content, MapValue data ){
        return replaceHost( content, null, data );
    }
    
    
    public static String replaceHost( String content, HttpServletRequest request ){
        return replaceHost( content, request, null );
    }
    
    
    public static String replaceHost( String content, HttpServletRequest request, MapValue data ){
        data = data == null ? new MapValue() : data;
        
        
        WebHosts hosts = new WebHosts( request );
        
        String requestHost = hosts.getRequestHost();
        
        data.put("requestDomain", hosts.getRequestDomain());
        data.put("requestHost", requestHost);
        data.put("requestPort", hosts.getRequestPort());

        List<WebHostStruct> list = hosts.getHosts();
        // For an enabled host with id static, keys such as staticDomain, staticHost, staticPort,
        // staticScheme, staticLanHost and staticWanPort are added. Disabled hosts add nothing.
        for( WebHostStruct item :list){
            if( item.isEnabled() ){
                String id = item.getId();
                data.put(id + "Domain", hosts.getDomain( id, requestHost ));
                data.put(id + "Host", hosts.getHost( id, requestHost ));
                data.put(id + "Port", hosts.getPort( id, requestHost ));
                data.put(id + "Scheme", hosts.getScheme( id ));
                data.put(id + "ContextPath", hosts.getContextPath( id ));

                data.put(id + "LanDomain", hosts.getLanDomain( id ));
                data.put(id + "LanHost", hosts.getLanHost( id ));
                data.put(id + "LanPort", hosts.getLanPort( id ));

                data.put(id + "WanDomain", hosts.getWanDomain( id ));
                data.put(id + "WanHost", hosts.getWanHost( id ));
                data.put(id + "WanPort", hosts.getWanPort( id ));
            }
        }
        
        // The WebHosts object itself is also exposed, under Hosts.
        data.put("Hosts", hosts);
        
        return render( content, data );
    }
    
    
    public static String replaceRequest( String content, Responsor responsor ){
        return replaceRequest( content, responsor, null );
    }
    
    
    public static String replaceRequest( String content, Responsor responsor, MapValue data ){
        data = data == null ? new MapValue() : data;
        
        data.put( "isAdmin", responsor.isAdmin());
        data.put( "isSysadmin", responsor.isSysadmin());
        data.put( "isLogin", responsor.isLogin());
        data.put( "userId", responsor.getUserId());
        data.put( "username", responsor.getUsername());
        data.put( "nickname", responsor.getNickname());
        data.put( "token", responsor.getAndUpdateToken());
        
        HttpServletRequest request = responsor.getRequest();
        
        String url = request.getRequestURL().toString();
        String queryString = request.getQueryString();
        // Example: a request URL U with query a=1 gives fullUrl U?a=1, and an empty or missing
        // query adds nothing.
        String fullUrl = url + ( StringUtil.isEmpty( queryString ) ? "" : "?" + queryString );
        
        data.put( "url", url );
        data.put( "fullUrl", fullUrl );
        
        try {
            // UTF-8 is a standard Java charset, so the catch only logs. If it ever ran, the two
            // encoded keys would be missing from data.
            data.put( "encodedUrl", URLEncoder.encode(url, "UTF-8") );
            data.put( "encodedFullUrl", URLEncoder.encode(fullUrl, "UTF-8") );
        } catch (UnsupportedEncodingException e) {
            Logger.printStackTrace( e );
        }
        
        MapValue params = new MapValue();
        Enumeration<String> names = request.getParameterNames();
        // Every request parameter name goes into the nested params map, with its value read
        // through the responsor's getStringParam rather than from the raw request.
        while(names.hasMoreElements()){
            String name = names.nextElement();
            params.put(name, responsor.getStringParam(name));
        }
        data.put("params", params);
        
        return render( content, data );
    }
    
    
}
