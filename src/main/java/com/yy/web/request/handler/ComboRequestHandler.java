/*
 * Concatenates several asset files named in the comma-separated src parameter into one response
 * body. doRequest records the first entry's lowercase extension in firstAssetsExt. It then reads
 * each non-empty entry that does not climb above the root, adding a leading slash where missing
 * and a newline after each file, and stores the text in outContent and in the result map.
 */
package com.yy.web.request.handler;

import com.yy.statuscode.StatuscodeMap;
import com.yy.util.StringUtil;
import com.yy.web.filereader.AssetsFileReader;
import com.yy.web.request.abstracts.ComboRequestAbstract;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ComboRequestHandler extends ComboRequestAbstract{
    
    public ComboRequestHandler(HttpServletRequest request,
            HttpServletResponse response) {
        super(request, response);
    }

    @Override
    public boolean filter(){
        return true;
    }


    @Override
    public StatuscodeMap doRequest(){
        AssetsFileReader fileReader = new AssetsFileReader(getFactoryKey());
        
        StringBuffer content = new StringBuffer("");
        
        String[] assetsList = getStringParam("src").split(",");
        if( assetsList != null && assetsList.length > 0){
            String firstAssets = assetsList[0];
            // When the first entry has no dot, firstAssetsExt is left as it was.
            int lastPointIndex = firstAssets.lastIndexOf(".");
            if( lastPointIndex > -1 ){
                this.firstAssetsExt = firstAssets.substring(lastPointIndex + 1).toLowerCase();
            }
        }
        
        for( String assets : assetsList ){
            if( ! StringUtil.isEmpty( assets ) && staysInRoot( assets ) ){
                // Readers get root-relative paths, so css/a.css is read as /css/a.css.
                if( ! "/".equals( assets.substring(0, 1) )){ 
                    assets = "/" + assets;
                }
                content.append(
                        fileReader.readUriFileString(
                                assets
                        )
                )
                .append("\n");
            }
        }
        
        this.outContent = content.toString();
        
        StatuscodeMap sm = new StatuscodeMap();
        sm.setCode(1);
        
        sm.setResult(this.outContent);
        
        return sm;
    }
    
    
    /**
     * Tracks directory depth across both / and \ separators, ignoring empty and . segments.
     * Example: a/../b goes 1, 0, 1 and passes, while ../a or a/../../b drops below 0 and is
     * rejected.
     */
    private static boolean staysInRoot(String uri){
        int depth = 0;
        for( String segment : uri.split("[/\\\\]") ){
            if( segment.isEmpty() || ".".equals( segment ) ){
                continue;
            }
            if( "..".equals( segment ) ){
                if( --depth < 0 ){
                    return false;
                }
            }else{
                depth++;
            }
        }
        return true;
    }
    
}
