/*
 * Holds the details of one resource a model references: its URL, its size and last-modified date
 * as text, and a type code.
 */
package no.zenriro.hvrc.database.modeldb;

public class ResourceInfo {
    
    /**
     * One distinct bit for each resource kind: texture 1, inline 2, movie 4, audio 8, prototype
     * 16.
     */
    public static final int TEXTURE = 1;
    public static final int INLINE = 2;
    public static final int MOVIE = 4;
    public static final int AUDIO = 8;
    public static final int PROTO = 16;
    
    private String url;
    /**
     * Size and date are kept as strings; nothing here parses or checks their format.
     */
    private String fileSize;
    private String lastModifiedDate;
    private int type;
    
    public ResourceInfo(){
        
    }
    
    public ResourceInfo(String url, String fileSize, String lastModifiedDate, int type){
        this.url = url;
        this.fileSize = fileSize;
        this.lastModifiedDate = lastModifiedDate;
        this.type = type;
    }
    
    public String getURL(){
        return url;
    }
    
    public String getFileSize(){
        return fileSize;
    }
    
    public String getLastModifiedDate(){
        return lastModifiedDate;
    }
    
    public int getType(){
        return type;
    }
    
    public void setType(int type){
        this.type = type;
    }
    
    public void setURL(String url){
        this.url = url;
    }
    
    public void setFileSize(String size){
        fileSize = size;
    }
    
    public void setLastModifiedDate(String date){
        lastModifiedDate = date;
    }
}
