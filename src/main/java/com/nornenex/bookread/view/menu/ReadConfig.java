package com.nornenex.bookread.view.menu;

/**
 * Plain settings holder with no validation. Strings start empty rather than null, and position
 * starts at -1 until it is set.
 */
public class ReadConfig{
	
	private boolean enabled = false;
	private boolean visible = false;
	private String title = "";
	private String content = "";
	private String url = "";
	private String path = "";
	private int position = -1;
	
	/**
	 * @return the enabled
	 */
	public boolean isEnabled(){
		
		return enabled;
	}
	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled){
		
		this.enabled = enabled;
	}
	/**
	 * @return the visible
	 */
	public boolean isVisible(){
		
		return visible;
	}
	/**
	 * @param visible the visible to set
	 */
	public void setVisible(boolean visible){
		
		this.visible = visible;
	}
	/**
	 * @return the title
	 */
	public String getTitle(){
		
		return title;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title){
		
		this.title = title;
	}
	/**
	 * @return the content
	 */
	public String getContent(){
		
		return content;
	}
	/**
	 * @param content the content to set
	 */
	public void setContent(String content){
		
		this.content = content;
	}
	/**
	 * @return the url
	 */
	public String getUrl(){
		
		return url;
	}
	/**
	 * @param url the url to set
	 */
	public void setUrl(String url){
		
		this.url = url;
	}
	/**
	 * @return the path
	 */
	public String getPath(){
		
		return path;
	}
	/**
	 * @param path the path to set
	 */
	public void setPath(String path){
		
		this.path = path;
	}
	/**
	 * @return the index
	 */
	public int getPosition(){
		
		return position;
	}
	/**
	 * @param index the index to set
	 */
	public void setPosition(int index){
		
		// Any int is accepted; -1 is the value a new instance starts with.
		this.position = index;
	}
}
