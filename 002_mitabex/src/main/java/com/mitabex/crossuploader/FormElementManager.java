package com.mitabex.crossuploader;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Keeps form values and uploaded file items grouped by field name, in arrival order. Repeated
 * names keep every value.
 */
public class FormElementManager {

	private Hashtable<String, List<FileItem>> _fileTable = null;
	private Hashtable<String, List<String>> _formTable = null; // name에 맞에 value 값 얻기

	/***************************************************
	 *                     Functions
	 ***************************************************/
	
	/**
	 * 생성자
	 */
	public FormElementManager(){
		_fileTable = new Hashtable<String, List<FileItem>>();
		_formTable = new Hashtable<String, List<String>>();
	}
	
	/**
	 * 파일 업로드 엘리먼트 삽입(FileItem Object)
	 * @param name - 파일업로드 컨트롤명
	 * @param fileName - 파일명
	 * @param saveDirPath - 업로드 디렉토리명
	 * @param saveFileName - 업로드한 파일명
	 * @param contentType - 파일의 Content-Type
	 * @param autoMakeDirs - 폴더 자동생성 옵션
	 * 
	 * @see com.mitabex.crossuploader.FileItem
	 */
	public void insertFileElement(String name, String fileName, 
			String saveDirPath, String saveFileName, String contentType, boolean autoMakeDirs) {
		insertFileElement(name, fileName, null, saveDirPath, saveFileName, contentType, autoMakeDirs);
	}

	/**
	 * 파일 업로드 엘리먼트 삽입(FileItem Object) - 폴더 업로드
	 * @param name - 파일업로드 컨트롤명
	 * @param fileName - 파일명
	 * @param sourceFileDirectoryPath - 업로드된 파일이 있던 디렉토리 경로
	 * @param saveDirPath - 업로드 디렉토리명
	 * @param saveFileName - 업로드한 파일명
	 * @param contentType - 파일의 Content-Type
	 * @param autoMakeDirs - 폴더 자동생성 옵션
	 * 
	 * @see com.mitabex.crossuploader.FileItem
	 */
	public void insertFileElement(String name, String fileName, String sourceFileDirectoryPath,
			String saveDirPath, String saveFileName, String contentType, boolean autoMakeDirs) {
		
		// A null fileName marks a part that is not a file. Nothing is stored for it.
		if(fileName == null) return;
		
		FileItem fItem = new FileItem();
		fItem.setContentType(contentType);
		fItem.setName(name);
		fItem.setFileName(fileName);
		fItem.setSourceFileDirectoryPath(sourceFileDirectoryPath);
		fItem.setLastSavedDirPath(saveDirPath);
		fItem.setLastSavedFileName(saveFileName);
		fItem.setAutoMakeDirs(autoMakeDirs);
		
		File file = new File(saveDirPath + saveFileName);
		// The size is set only when a saved regular file exists, so an item sent with an empty
		// filename and no saved file keeps the default size.
		if(file.exists() && file.isFile()){
			fItem.setFileSize(file.length());
		}
		
		if(_fileTable.containsKey(name)){
			List<FileItem> list = _fileTable.get(name);
			list.add(fItem);
		}else{
			List<FileItem> list = new ArrayList<FileItem>();
			list.add(fItem);
			_fileTable.put(name, list);
		}
	}
	
	/**
	 * 폼 데이터 엘리먼트 삽입
	 * @param name - 폼데이터 컨틀코명
	 * @param value - 폼 데이터값
	 */
	public void insertFormElement(String name, String value) {
		if(_formTable.containsKey(name)){
			List<String> list = _formTable.get(name);
			list.add(value);
		}else{
			List<String> list = new ArrayList<String>();
			list.add(value);
			_formTable.put(name, list);
		}
	}

	/**
	 * 파일 업로드 엘리먼트 리턴
	 * @param name - 파일업로드 컨틀코명
	 * @return FileItem
	 * 
	 * @see com.mitabex.crossuploader.FileItem
	 */
	public FileItem getFileItem(String name){
		// For repeated names this returns the most recent item. Unknown names give null, not an
		// empty array.
		if(!_fileTable.containsKey(name)){
			return null;
		}else{
			List<FileItem> list = _fileTable.get(name);
			return list.get(list.size() - 1);
		}
	}
	
	/**
	 * 같은 이름을 가진 파일 업로드 엘리머트 리턴
	 * @param name - 파일업로드 컨틀코명
	 * @return FileItem[]
	 * 
	 * @see com.mitabex.crossuploader.FileItem
	 */
	public FileItem[] getFileItems(String name) {
		if(!_fileTable.containsKey(name)){
			return null;
		}else{
			List<FileItem> list = _fileTable.get(name);
			return list.toArray(new FileItem[list.size()]);
		}
	}
	
	/**
	 * 폼 데이터 값 리턴
	 * @param name - 폼데이터 컨틀코명
	 * @return String
	 */
	public String getFormItem(String name){
		// For repeated names this returns the last value received. Unknown names give null.
		if(!_formTable.containsKey(name)){
			return null;
		}else{
			List<String> list = _formTable.get(name);
			return list.get(list.size() - 1);
		}
	}
	
	/**
	 * 같은 이름을 가진 폼 데이터 값 리턴
	 * @param name - 폼데이터 컨틀코명
	 * @return String[]
	 */
	public String[] getFormItems(String name) {
		if(!_formTable.containsKey(name)){
			return null;
		}else{
			List<String> list = _formTable.get(name);
			return list.toArray(new String[list.size()]);
		}
	}

	/**
	 * 서버상의 모든 업로드 된 파일 제거
	 */
	public void deleteUploadedFiles(){
		if(_fileTable == null) return;
		
		Enumeration<String> enu = _fileTable.keys();
		while(enu.hasMoreElements()){
			FileItem[] itemArr = getFileItems(enu.nextElement());
			if(itemArr == null) return;
			for(int i=0; i<itemArr.length; i++){
				itemArr[i].deleteFile();
			}
		}
	}

	/**
	 * 메모리 제거
	 */
	public void clear(){
		// Only the tables are emptied. Files on disk are left alone; deleteUploadedFiles removes
		// them.
		if(_fileTable != null) _fileTable.clear();
		if(_formTable != null) _formTable.clear();
	}
	
}
