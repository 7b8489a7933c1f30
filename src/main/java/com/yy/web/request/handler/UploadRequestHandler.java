/*
 * Serves two kinds of upload requests. A non-empty URI reads a stored file from under the upload
 * root and returns its bytes, or sets HTTP 404. An empty URI parses a multipart request and stores
 * only its first file item. That item is checked against MAX_SIZE megabytes and the EXTS extension
 * list from the parent class, and saved under a generated name. Every path puts a StatuscodeMap
 * into outContent as well as returning it, with code 1 for success and code 0 plus a description
 * for failure.
 */
package com.yy.web.request.handler;

import com.yy.log.Logger;
import com.yy.statuscode.StatuscodeMap;
import com.yy.util.MapValue;
import com.yy.util.StringUtil;
import com.yy.web.config.WebHosts;
import com.yy.web.filereader.UploadFileReader;
import com.yy.web.request.abstracts.UploadRequestAbstract;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class UploadRequestHandler extends UploadRequestAbstract{

    public UploadRequestHandler(HttpServletRequest request,HttpServletResponse response) {
        super(request,response);
    }

	public boolean filter(){
	    return true;
    }

    /**
     * A non-empty URI always means a read, so an upload must be posted to an empty URI.
     */
    public StatuscodeMap doRequest(){
        if(!this.getUri().isEmpty()){
            return this.doGetAssets();//获取资源
        }
        return this.doUpload();//上传资源，暂时只支持单文件上传
    }

    /**
     * 读取已上传的资源
     */
    protected StatuscodeMap doGetAssets(){
        StatuscodeMap sm=new StatuscodeMap();
        String uri=this.getUri();
        byte[] data=null;
        // When any path segment is "..", the file is not read and data stays null. For example,
        // "a/../b" splits into a, .., b, so the request gets a 404 with the failure description.
        if(!hasParentSegment(uri)){
            File file=new File(UploadFileReader.getRoot()+uri);
            data=(new UploadFileReader(this.getFactoryKey())).read(file);
        }
        if(data!=null){
            sm.setCode(1);
            sm.setResult(data);
        }else{
            sm.setDescription("获取资源失败");
            HttpServletResponse response=getResponse();
            response.setStatus(404);
        }
        this.outContent=sm;
        return sm;
    }

    /**
     * Splits on both forward and back slashes and trims each segment, so " .. " also counts as a
     * parent segment.
     */
    private static boolean hasParentSegment(String uri){
        for(String segment:uri.split("[/\\\\]")){
            if(segment.trim().equals("..")){
                return true;
            }
        }
        return false;
    }
    /**
    * 执行上传
    * */
    protected StatuscodeMap doUpload(){
        Logger.log("开始上传");
        // A non-empty message from the request checks ends the upload before the body is parsed.
        String error=this.beforeErrorCheck();
        if(!StringUtil.isEmpty(error)){
            return this.logError(error);
        }
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        upload.setHeaderEncoding("UTF-8");
        Iterator<FileItem> fileItems=null;
        try {
            // On a parse failure the exception is only logged, so the iterator stays null and the
            // request ends with the "no upload resource" error.
            fileItems = upload.parseRequest(getRequest()).iterator();
        } catch (FileUploadException e) {
            Logger.printStackTrace(e);
        }
        // Only the first item is handed to uploadHandler, whatever the request holds.
        if (fileItems != null&&fileItems.hasNext()) {//单文件上传
            FileItem fileItem = fileItems.next();
            StatuscodeMap sm = this.uploadHandler(fileItem);
            // The temp files are deleted after uploadHandler returns, on success or failure, and
            // so are those of any items that were not handled.
            fileItem.delete(); //删除临时文件
            while (fileItems.hasNext()) {
                fileItems.next().delete();
            }
            return sm;
        }
        return this.logError("没有可用的上传资源");
    }

    protected String beforeErrorCheck(){
        HttpServletRequest request=this.getRequest();
        String contentType=request.getHeader("content-type");
        String error=null;
        // The multipart check runs second and overwrites this message. Since a url-encoded body is
        // not multipart, the multipart message is what gets returned.
        if (contentType!=null&&contentType.equals("application/x-www-form-urlencoded")) {
            error="不支持 content-type[" + contentType + "]";
        }
        if (!ServletFileUpload.isMultipartContent(request)) {
            error="无效的上传请求，请选择文件";
        }
        return error;
    }
    /**
     * 处理单个上传文件，可重写
     */
    protected StatuscodeMap uploadHandler(FileItem fileItem){
        StatuscodeMap sm = new StatuscodeMap();
        // If the first item is a plain form field, the whole upload fails, because later items are
        // never checked.
        if(fileItem.isFormField()){//判断formdata是文件还是非文件域的表单域内容
        	return this.logError("不是有效的上传表单域内容");
        }
        String uploadFilename = fileItem.getName();
        long fileSize = fileItem.getSize();
        Logger.log("上传文件["+uploadFilename+"]["+fileSize+" byte]");
        // The limit is MAX_SIZE in megabytes. For example, MAX_SIZE 10 allows at most 10 × 1024 ×
        // 1024 = 10485760 bytes.
        if (fileSize > MAX_SIZE * 1024 * 1024) {//文件大小超出
        	return this.logError("上传文件大小超过限制，最大" + MAX_SIZE + "MB");
        }
        //检查扩展名
        String fileExt = uploadFilename.substring(uploadFilename.lastIndexOf(".") + 1).toLowerCase();
        Logger.log("上传文件类型：" + fileExt);
        if (!Arrays.asList(EXTS).contains(fileExt)) {
        	return this.logError("该类型文件不允许上传");
        }
        //保存文件
        String[] savePathArr=this.getSavePath(this.getFactoryKey());
        String uriPath=savePathArr[0];
        String diskPath=savePathArr[1];
        File pathFile = new File(diskPath);
        if(!pathFile.exists()){
            pathFile.mkdirs();//不存在则创建目录
        }
        // A generated id replaces the client's file name on disk. The client's name is kept only
        // as originalFilename in the result.
        String saveFilename=StringUtil.gsid() + "." + fileExt;
        // The disk directory is joined directly to the file name with no separator added.
        String saveFilePath=diskPath + saveFilename;
        try {
            fileItem.write(new File(saveFilePath));
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return this.logError("文件保存失败");
        }
        Logger.log("["+uploadFilename+"]已保存至"+saveFilePath);
        // The link is the request's domain, then the URI prefix, then the saved file name.
        String src=new WebHosts(this.getRequest()).getRequestDomain()+uriPath+saveFilename;
        MapValue result = new MapValue();
        result.put("src", src);
        result.put("filename",saveFilename);
        result.put("ext",fileExt);
        result.put("size",fileSize);
        result.put("originalFilename",uploadFilename);
        sm.setCode(1);
        sm.setResult(result);
        Logger.log("上传结束");
        this.outContent=sm;
        return sm;
    }
    /**
     * 将error 写入 Statuscode
     */
    protected StatuscodeMap logError(String error){
        return this.logError(0,error);
    }

    protected StatuscodeMap logError(int code,String error){
        StatuscodeMap sm = new StatuscodeMap();
        sm.setCode(code);
        sm.setDescription(error);
        this.outContent=sm;
        return sm;
    }

}
