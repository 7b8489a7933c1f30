/*
 * Serves page requests. A URI with no extension is redirected to its index.html with the query
 * string kept, an html URI is rendered as a template with page data, and any other file is read as
 * it is. Page data starts with a hasUrlPermission flag and is merged with data from the routed
 * PageDataAbstract class of / and of each URI prefix in turn. When routing is enabled, the output
 * goes through addTokenParam with the current token.
 */
package com.yy.web.request.handler;

import com.yy.log.Logger;
import com.yy.statuscode.StatuscodeTypeMap;
import com.yy.util.MapUtil;
import com.yy.util.MapValue;
import com.yy.util.StringUtil;
import com.yy.web.config.SystemConfig;
import com.yy.web.filereader.PageFileReader;
import com.yy.web.request.abstracts.PageRequestAbstract;
import com.yy.web.request.pagadata.PageDataAbstract;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PageRequestHandler extends PageRequestAbstract{

    public PageRequestHandler(HttpServletRequest request, HttpServletResponse response) {
        super(request, response);
    }

    @Override
    public boolean filter(){
        return true;
    }


    @Override
    public StatuscodeTypeMap<String> doRequest(){
        
        StatuscodeTypeMap<String> sm = new StatuscodeTypeMap<String>();
        
        HttpServletRequest request = getRequest();
        HttpServletResponse response = getResponse();
        
        String uri = getUri();
        String ext = getExt();

        if(StringUtil.isEmpty( ext )){
            String url = request.getRequestURL().toString();
            String queryString = request.getQueryString();
            
            // Example: a request for /app with query x=1 redirects to /app/index.html?x=1, and a
            // URL already ending in / only gets index.html appended.
            if(!url.substring(url.length() -1 ).equals("/")){
                url += "/";
            }
            
            url += "index.html";
            
            if(!StringUtil.isEmpty(queryString)){
                url += "?" + queryString;
            }
            try {
                // An I/O error from the redirect is ignored, and 1006003 is returned either way.
                response.sendRedirect(url);
            } catch (IOException e) {}

            
            sm.setCode(1006003);
            sm.setDescription("302 页面重定向");
            return sm;
            
        }
        
        MapValue pageData = new MapValue();

        pageData.put("hasUrlPermission", hasUrlPermission( uri ));
        pageData = MapUtil.merge(pageData, addPageData());

        if(ext.equals("html")){
            this.outContent = renderUriTemplate( uri, pageData );
        }else{
            PageFileReader reader = new PageFileReader( getFactoryKey() );
            File file = reader.getTheRootFile( uri );
            
            this.outContent = reader.readAsString(file);
        }
        
        // A null from rendering or reading becomes empty text before the token step.
        if(this.outContent == null){
            this.outContent = "";
        }
        
        if( ! SystemConfig.isRouteDisabled() ){
            this.outContent = addTokenParam(this.outContent, getAndUpdateToken() );
        }
        
        sm.setCode(1);
        sm.setResult( this.outContent );
        return sm;
    }
    
    
    protected MapValue addPageData(){
        MapValue pageData = new MapValue();
        
        // For a uri of a/b/c.html the keys merged are /, a, a/b and a/b/c.html, in that order, so
        // deeper routes are merged after shallower ones.
        String[] uris = getUri().split("/");
        String uriStr = "";
        
        pageData = mergePageData("/", pageData);
        
        for( int i = 0, l = uris.length; i < l; i ++ ){
            if(!uriStr.isEmpty()){
                uriStr += "/";
            }
            
            uriStr += uris[i] ;
            
            pageData = mergePageData(uriStr, pageData);
        }
        
        return pageData;
    }
    
    
    protected MapValue mergePageData(String uri, MapValue pageData){
        
        Class<?> theClass = getRouter(uri);
        
        if( ! SystemConfig.isRouteDisabled() )
            theClass = forClass( theClass );
        
        // A prefix with no routed class leaves the data unchanged.
        if(theClass != null){
            
            PageDataAbstract instancedClass;
            try {
                instancedClass = (PageDataAbstract) newClass(theClass);
                copyTo(instancedClass);
                pageData = MapUtil.merge(pageData, instancedClass.addData());
            } catch (Exception e) {
                Logger.printStackTrace( e );
            }
        }
        return pageData;
    }
    
    
    /**
     * Returns true for every uri; doRequest puts the result in page data as hasUrlPermission.
     */
    public boolean hasUrlPermission(String uri){
        return true;
    }

    public boolean hasAppIndexPagePermission(){
        return true;
    }
}
