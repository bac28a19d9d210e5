package com.mitabex.crossuploader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * CrossUploader 에서 클라이언트로 부터 업로드된 Files 의 Item class
 */
public class FileItem extends ThrowException
{
    /** file content type */
    private String _contentType = null;

    /** form param name */
    private String _name = null;

    /** real file name */
    private String _fileName = null;

    /** last saved file name */
    private String _lastSavedFileName = null;

    /** last saved directory path */
    private String _lastSavedDirPath = null;

    /** source directory path (folder upload) */
    private String _sourceFileDirectoryPath = null;

    /** is file saved? */
    private boolean _saved = false;

    /** auto mkdir if directory is not exist ? */
    private boolean _autoMakeDirs = false;

    /** upload file size */
    private long _fileSize = 0;

    /**
     * This is set only by setFileName and is never reset afterwards.
     */
    private boolean _emptyFile = false;

    // =========================================================================
    // setter / getter
    // =========================================================================

    /**
     * 컨텐트 타입을 얻어오는 메서드<br/>
     * HTTP 클라이언트가 요청 헤더에서 전송한 타입을 리턴<br/>
     * 예를 들어, GIF 파일인 경우는 “image/gif"를 반환
     * 
     * @return 컨텐트 타입
     */
    public String getContentType()
    {
        return _contentType;
    }

    /**
     * 컨텐트 타입을 설정하는 메서드
     * 
     * @param contentType
     *            - content-type [e.g.image/gif]
     */
    public void setContentType(String contentType)
    {
        _contentType = contentType;
    }

    /**
     * 폼 요소의 이름을 얻어오는 메서드
     * 
     * @return 폼 요소의 이름
     */
    public String getName()
    {
        return _name;
    }

    /**
     * 폼 요소의 이름을 설정하는 메서드
     * 
     * @param name
     *            - 폼 요소의 이름
     */
    public void setName(String name)
    {
        _name = name;
    }

    /**
     * 업로드 파일의 이름을 얻어오는 메서드
     * 
     * @return filename 업로드 파일 이름
     */
    public String getFileName()
    {
        return _fileName;
    }

    /**
     * 업로드 파일의 이름을 설정하는 메서드<br/>
     * 빈 문자열이면 빈 파일로 표시한다.
     * 
     * @param fileName
     *            - upload file name
     */
    public void setFileName(String fileName)
    {
        _fileName = fileName;

        // Only the exact empty string marks the item empty. Null and whitespace-only names do not,
        // and no later call clears the flag.
        if ( fileName != null && fileName.compareTo("") == 0 )
        {
            _emptyFile = true;
        }
    }

    /**
     * 마지막에 저장된 업로드 파일명을 얻어오는 메서드
     * 
     * @return filename 업로드 파일 이름
     */
    public String getLastSavedFileName()
    {
        return _lastSavedFileName;
    }

    /**
     * 마지막에 저장된 업로드 파일명을 설정하는 메서드
     * 
     * @param lastSavedFileName
     *            - last saved upload file name
     */
    public void setLastSavedFileName(String lastSavedFileName)
    {
        _lastSavedFileName = lastSavedFileName;
    }

    /**
     * 업로드 파일이 마지막으로 저장된 디렉토리 경로를 얻어오는 메서드
     * 
     * @return 업로드 파일이 저장된 디렉토리 경로
     */
    public String getLastSavedDirPath()
    {
        return _lastSavedDirPath;
    }

    /**
     * 업로드 파일이 마지막으로 저장된 디렉토리 경로를 설정하는 메서드
     * 
     * @param lastSavedDirPath
     *            - file folder path
     */
    public void setLastSavedDirPath(String lastSavedDirPath)
    {
        _lastSavedDirPath = lastSavedDirPath;
    }

    /**
     * 업로드된 파일이 있던 디렉토리 경로를 얻어오는 메서드(폴더 업로드)
     * 
     * @return 업로드된 파일이 있던 디렉토리 경로, 없으면 null
     */
    public String getSourceFileDirectoryPath()
    {
        return _sourceFileDirectoryPath;
    }

    /**
     * 업로드된 파일이 있던 디렉토리 경로를 설정하는 메서드(폴더 업로드)
     * 
     * @param sourceFileDirectoryPath
     *            - source directory path
     */
    public void setSourceFileDirectoryPath(String sourceFileDirectoryPath)
    {
        _sourceFileDirectoryPath = sourceFileDirectoryPath;
    }

    /**
     * 업로드 파일 경로를 얻어오는 메서드<br/>
     * (업로드 파일이 저장된 디렉토리 경로 + 파일명)
     * 
     * @return filePath 업로드 파일 경로
     */
    public String getLastSavedFilePath()
    {
        // This relies on the directory path ending with a separator, as save leaves it. After a
        // blank-name save, both parts are "" and so is the result.
        return _lastSavedDirPath + _lastSavedFileName;
    }

    /**
     * 업로드 파일 저장 작업이 이루어 졌는지 yes or no
     * 
     * @return true : save 작업을 수행하여 업로드 파일 저장을 한 경우, false 저장하지 않은 경우
     */
    public boolean isSaved()
    {
        return _saved;
    }

    /**
     * 업로드 파일이 저장 여부를 설정<br/>
     * <b>Show File Save Status</b>
     * 
     * @param saved
     *            - yes or no [true or false]
     */
    public void setSaved(boolean saved)
    {
        _saved = saved;
    }

    // =========================================================================
    // 추가 기능
    // =========================================================================

    /**
     * 업로드 파일의 확장자를 얻어오는 메서드
     * 
     * @return 업로드 파일의 확장자 (확장자[.]는 제외)
     */
    public String getFileExtension()
    {
        String ext = "";

        if ( this._fileName == null || this._fileName.compareTo("") == 0 )
        {
            return ext;
        }

        // The last dot wins. "photo.tar.gz" gives "gz", "README" gives "", and "archive." gives
        // "".
        int index = this._fileName.lastIndexOf(".");
        if ( index != -1 )
        {
            ext = this._fileName.substring(index + 1);
        }

        return ext;
    }

    /**
     * 업로드 파일이 빈 파일인지 유무
     * 
     * @return true : 빈 파일인 경우
     */
    public boolean isEmptyFile()
    {
        return _emptyFile;
    }

    /**
     * 업로드 파일 사이즈를 얻어오는 메서드
     * 
     * @return 업로드 파일 사이즈
     */
    public long getFileSize()
    {
        return _fileSize;
    }

    /**
     * 업로드 파일 사이즈를 설정하는 메서드
     * 
     * @param fileSize
     *            - 업로드 파일 사이즈
     */
    public void setFileSize(long fileSize)
    {
        this._fileSize = fileSize;
    }

    // =========================================================================
    // To CrossUploader Manager
    // =========================================================================

    /**
     * 자동으로 디렉토리를 생성할 것인지 설정
     * 
     * @param autoMakeDirs
     *            - true : 디렉토리가 없으면 자동 생성
     */
    public void setAutoMakeDirs(boolean autoMakeDirs)
    {
        this._autoMakeDirs = autoMakeDirs;
    }

    /**
     * 파일을 복사한다.<br/>
     * 
     * @return destination file path [to be copied file absolute path]
     */
    public String copyFile() throws CrossUploaderException
    {
        return copyFile(_lastSavedDirPath, _lastSavedFileName, false);
    }

    /**
     * 파일을 복사한다.<br/>
     * 
     * @param dirPath
     *            - directory path
     * @return destination file path [to be copied file absolute path]
     */
    public String copyFile(String dirPath) throws CrossUploaderException
    {
        return copyFile(dirPath, this._lastSavedFileName, false);
    }

    /**
     * 파일을 복사한다.<br/>
     * 
     * @param dirPath
     *            - directory path
     * @param newFileName
     *            - copy file name
     * @return destination file path [to be copied file absolute path]
     */
    public String copyFile(String dirPath, String newFileName) throws CrossUploaderException
    {
        return copyFile(dirPath, newFileName, false);
    }

    /**
     * copy file
     * 
     * @param dirPath
     *            - directory path
     * @param newFileName
     *            - copy file name
     * @param dupOption
     *            - duplicate-file name option [false : auto edit [e.g. aaa.jpg to aaa(1).jpg], true : file overwrite]
     * @return destination file path [to be copied file absolute path]
     */
    public String copyFile(String dirPath, String newFileName, boolean dupOption) throws CrossUploaderException
    {
        if ( dirPath == null || dirPath.trim().compareTo("") == 0 )
        {
            throwException(ExceptionCode.INVALID_FILEPATH);
        }

        if ( newFileName == null || newFileName.trim().compareTo("") == 0 )
        {
            throwException(ExceptionCode.INVALID_FILENAME);
        }

        // An empty upload returns "" without copying. This happens after the argument checks but
        // before the stored-file checks, so an empty upload needs no stored file.
        if ( isEmptyFile() )
        {
            return "";
        }

        if ( _fileName == null || _lastSavedDirPath == null || _lastSavedFileName == null || _fileName.compareTo("") == 0 ||
                        _lastSavedDirPath.compareTo("") == 0 || _lastSavedFileName.compareTo("") == 0 )
        {
            throwException(ExceptionCode.INVALID_UPLOAD_PROCESS);
        }

        // Trimming happens after the blank checks, so " x " is used as "x" while "  " is rejected.
        dirPath = dirPath.trim();
        newFileName = newFileName.trim();

        // 구분자 부착
        if ( dirPath.lastIndexOf(File.separator) != dirPath.length() - 1 )
        {
            dirPath += File.separator;
        }

        File file = new File(this._lastSavedDirPath + this._lastSavedFileName);
        if ( !file.exists() )
        {
            throwException(ExceptionCode.INVALID_UPLOAD_PROCESS);
        }

        FileInputStream fin = null;
        BufferedInputStream bufIn = null;
        FileOutputStream fout = null;
        BufferedOutputStream bufOut = null;

        String realFileName = "";

        try
        {
            // The check runs before mkdirs, so a name that escapes dirPath is rejected before any
            // directory is created.
            checkInsideDir(dirPath, newFileName);

            File targetDir = new File(dirPath);
            if ( !targetDir.exists() )
            {
                if ( this._autoMakeDirs )
                {
                    // If mkdirs cannot create the directory, the later stream open fails and is
                    // reported as FILE_NOT_FOUND.
                    targetDir.mkdirs();
                }
                else
                {
                    throw new CrossUploaderException(ExceptionCode.FILEPATH_NOT_FOUND);
                }
            }

            // 중복파일명을 허용하지 않을 경우
            realFileName = newFileName;
            if ( !dupOption )
            {
                realFileName = getUniqueFileName(dirPath, realFileName);
            }
            // The name may have changed to a numbered one, so it is checked again before anything
            // is written.
            checkInsideDir(dirPath, realFileName);

            // 자기 자신에게 덮어쓰는 경우 열기 전에 원본이 비워지므로 복사하지 않는다
            if ( new File(dirPath + realFileName).getAbsoluteFile().equals(file.getAbsoluteFile()) )
            {
                return dirPath + realFileName;
            }

            fin = new FileInputStream(this._lastSavedDirPath + this._lastSavedFileName);
            bufIn = new BufferedInputStream(fin);

            // With dupOption true, opening the stream truncates any existing target of the same
            // name.
            fout = new FileOutputStream(dirPath + realFileName);
            bufOut = new BufferedOutputStream(fout);

            int size;
            byte[] buf = new byte[8192];

            // Each read moves up to 8192 bytes, and only the count actually read is written.
            while ( (size = bufIn.read(buf)) != -1 )
            {
                bufOut.write(buf, 0, size);
                Arrays.fill(buf, (byte)0);
            }
        }
        catch ( FileNotFoundException ne )
        {
            throwException(ExceptionCode.FILE_NOT_FOUND);
        }
        catch ( IOException e )
        {
            throwException(ExceptionCode.IO_EXCEPTION, e.getMessage());
        }
        finally
        {
            try
            {
                if ( bufIn != null )
                {
                    bufIn.close();
                    bufIn = null;
                }
                if ( fin != null )
                {
                    fin.close();
                    fin = null;
                }
                // The buffered output must be closed before the file stream, because closing it
                // flushes its remaining bytes into fout. Closing fout first would drop the tail of
                // the copy.
                if ( bufOut != null )
                {
                    bufOut.close();
                    bufOut = null;
                }
                if ( fout != null )
                {
                    fout.close();
                    fout = null;
                }
            }
            catch ( IOException ie )
            {
                throwException(ExceptionCode.IO_EXCEPTION, ie.getMessage());
            }
        }

        // When the target is the source itself, this path is returned without any bytes being
        // written.
        return dirPath + realFileName;
    }

    /**
     * 현재 업로드 파일을 삭제한다.<br/>
     * 
     * @return true : delete success, false : failed to delete
     */
    public boolean deleteFile()
    {
        boolean result = true;

        String dirPath = this._lastSavedDirPath;
        String fileName = this._lastSavedFileName;

        if ( dirPath == null || fileName == null || dirPath.trim().compareTo("") == 0 || fileName.trim().compareTo("") == 0 )
        {
            return false;
        }

        // 구분자 부착
        if ( dirPath.lastIndexOf(File.separator) != dirPath.length() - 1 )
        {
            dirPath += File.separator;
        }

        File file = new File(dirPath + fileName);

        // A file that is already gone counts as deleted. False comes only from unset paths or a
        // failed delete.
        if ( file.exists() )
        {
            result = file.delete();
        }

        return result;
    }

    /**
     * 중복 파일명에 대해 순번을 붙여주는 메소드
     * 
     * @param dirPath
     *            - 디렉토리 경로
     * @param newFileName
     *            - 파일명
     * @return 디렉토리에 존재하지 않는 파일명 e.g. aaa.jpg => aaa(1).jpg
     */
    private void checkInsideDir(String dirPath, String fileName) throws CrossUploaderException
    {
        try
        {
            String base = new File(dirPath).getCanonicalPath();
            if ( !base.endsWith(File.separator) )
            {
                base += File.separator;
            }
            // Comparing canonical paths rejects names that climb out of the directory: "/data/up/"
            // + "../etc/x" resolves to "/etc/x", which does not start with "/data/up/". The
            // separator added above keeps a sibling such as "/data/up2/x" from matching a base of
            // "/data/up".
            if ( !new File(dirPath + fileName).getCanonicalPath().startsWith(base) )
            {
                throwException(ExceptionCode.INVALID_FILENAME);
            }
        }
        catch ( IOException e )
        {
            throwException(ExceptionCode.IO_EXCEPTION, e.getMessage());
        }
    }

    private String getUniqueFileName(String dirPath, String newFileName)
    {
        File tmp = new File(dirPath + newFileName);
        if ( tmp.exists() )
        {
            String fileNameWithoutExt, fileExt;
            int count = 0;

            fileNameWithoutExt = getFileNameWithoutFileExt(newFileName);
            fileExt = getFileExt(newFileName);

            while ( true )
            {
                // The counter restarts at 1 on each call and goes up until a free name is found.
                // For example, if "a.jpg" and "a(1).jpg" exist, the result is "a(2).jpg". A name
                // with no dot gains only the suffix: "notes" gives "notes(1)". ".bashrc" gives
                // "(1).bashrc", because the dot at index 0 makes the whole name the extension.
                newFileName = fileNameWithoutExt + "(" + ++count + ")" + fileExt;
                tmp = new File(dirPath + newFileName);

                if ( !tmp.exists() )
                {
                    break;
                }

            }
        }

        return newFileName;
    }

    // =========================================================================
    // To CrossUploader Developer
    // =========================================================================

    /**
     * 업로드 파일의 마지막 저장 파일명에서 확장자를 제외한 파일명을 반환
     * 
     * @return 파일 확장자를 제외한 파일명 e.g. aaa.jpg => aaa
     */
    public String getFileNameWithoutFileExt()
    {
        return getFileNameWithoutFileExt(_lastSavedFileName);
    }

    /**
     * 업로드 파일의 파일명에서 확장자를 제외한 파일명을 반환
     * 
     * @param fileName
     *            - 업로드 파일의 마지막 저장 파일명 e.g. aaa.jpg [파일명에 확장명이 제거되지 않은 상태를 지정해야 한다.]
     * @return 파일 확장자를 제외한 파일명 e.g. aaa.jpg => aaa
     */
    private String getFileNameWithoutFileExt(String fileName)
    {
        // "aaa.tar.gz" gives "aaa.tar". A name with no dot is returned unchanged.
        int index = fileName.lastIndexOf(".");
        if ( index == -1 )
        {
            return fileName;
        }

        return fileName.substring(0, index);
    }

    /**
     * 업로드 파일의 파일명에서 확장자명을 반환
     * 
     * @param fileName
     *            - 업로드 파일의 마지막 저장 파일명 e.g. aaa.jpg [파일명에 확장명이 제거되지 않은 상태를 지정해야 한다.]
     * @return 파일 확장자 e.g. aaa.jpg => .jpg
     */
    private String getFileExt(String fileName)
    {
        // Unlike getFileExtension, the result keeps the dot: "aaa.jpg" gives ".jpg". This lets it
        // be appended directly after the numbered suffix.
        int index = fileName.lastIndexOf(".");
        if ( index == -1 )
        {
            return "";
        }

        return fileName.substring(index);
    }

    /**
     * 업로드 파일을 지정한 디렉토리에 지정 파일명으로 저장<br/>
     * 같은 파일명이 존재하면 이름 변경 후 저장한다. e.g. (aaa.jpg => aaa(1).jpg)<br/>
     * (overwrite=false)
     * 
     * @param dirPath
     *            - 디렉토리명 [directory path]
     * @param newFileName
     *            - 파일명 (확장명 입력) [e.g. aaa.jpg]
     */
    public void saveAs(String dirPath, String newFileName) throws CrossUploaderException
    {
        save(dirPath, newFileName, false);
    }

    /**
     * 업로드 파일을 지정한 디렉토리에 지정 파일명으로 저장<br/>
     * 디렉토리가 존재하지 않으면 autoMakeDirs 설정에 따라 자동 생성, 덮어쓰기 설정 가능
     * 
     * @param dirPath
     *            - 디렉토리명 [directory path]
     * @param newFileName
     *            - 파일명 (확장명 입력) [e.g. aaa.jpg]
     * @param overwrite
     *            - 파일 덮어쓰기 설정, true : 같은 파일명 존재 시 덮어씀, false : 이름 변경 후 저장 e.g. (aaa.jpg => aaa(1).jpg)
     */
    public void saveAs(String dirPath, String newFileName, boolean overwrite) throws CrossUploaderException
    {
        save(dirPath, newFileName, overwrite);
    }

    /**
     * 업로드 파일을 마지막으로 저장된 디렉토리에 업로드한 실제 파일명으로 저장<br/>
     * (overwrite=false)
     */
    public void save() throws CrossUploaderException
    {
        save(_lastSavedDirPath, _fileName, false);
    }

    /**
     * 업로드 파일을 지정한 디렉토리에 저장<br/>
     * 디렉토리가 존재하지 않으면 autoMakeDirs 설정에 따라 자동 생성<br/>
     * (overwrite=false)<br/>
     * 파일명을 따로 지정하지 않기 때문에 업로드한 실제 파일명으로 저장한다.
     * 
     * @param dirPath
     *            - 디렉토리명 [directory path]
     */
    public void save(String dirPath) throws CrossUploaderException
    {
        save(dirPath, _fileName, false);
    }

    /**
     * 업로드 파일을 지정한 디렉토리에 저장<br/>
     * 디렉토리가 존재하지 않으면 autoMakeDirs 설정에 따라 자동 생성, 덮어쓰기 설정 가능<br/>
     * 파일명을 따로 지정하지 않기 때문에 업로드한 실제 파일명으로 저장한다.<br/>
     * 
     * @param dirPath
     *            - 디렉토리명 [directory path]
     * @param overwrite
     *            - 파일 덮어쓰기 설정, true : 같은 파일명 존재 시 덮어씀, false : 이름 변경 후 저장 e.g. (aaa.jpg => aaa(1).jpg)
     */
    public void save(String dirPath, boolean overwrite) throws CrossUploaderException
    {
        save(dirPath, _fileName, overwrite);
    }

    /**
     * 업로드 파일을 지정한 디렉토리에 지정 파일명으로 저장<br/>
     * 디렉토리가 존재하지 않으면 autoMakeDirs 설정에 따라 자동 생성, 덮어쓰기 설정 가능
     * 
     * @param dirPath
     *            - 디렉토리명 [directory path]
     * @param newFileName
     *            - 파일명 (확장명 입력) [e.g. aaa.jpg]
     * @param overwrite
     *            - 파일 덮어쓰기 설정, true : 같은 파일명 존재 시 덮어씀, false : 이름 변경 후 저장 e.g. (aaa.jpg => aaa(1).jpg)
     */
    private void save(String dirPath, String newFileName, boolean overwrite) throws CrossUploaderException
    {
        if ( dirPath == null || dirPath.trim().compareTo("") == 0 )
        {
            throwException(ExceptionCode.INVALID_FILEPATH);
        }

        if ( newFileName == null )
        {
            throwException(ExceptionCode.INVALID_FILENAME);
        }

        // A blank name clears the saved state and returns without an error. save() and
        // save(dirPath) pass _fileName, so an upload with an empty file name takes this path.
        if ( newFileName.trim().compareTo("") == 0 )
        {
            this._contentType = "";
            this._lastSavedFileName = "";
            this._lastSavedDirPath = "";
            this._saved = false;
            this._fileSize = 0;

            return;
        }

        // Saving needs a file that is already stored, which means the last saved directory and
        // file name must both be set and non-empty.
        if ( _fileName == null || _lastSavedDirPath == null || _lastSavedFileName == null || _fileName.compareTo("") == 0 ||
                        _lastSavedDirPath.compareTo("") == 0 || _lastSavedFileName.compareTo("") == 0 )
        {
            throwException(ExceptionCode.INVALID_UPLOAD_PROCESS);
        }

        dirPath = dirPath.trim();
        newFileName = newFileName.trim();

        // 구분자 부착
        if ( dirPath.lastIndexOf(File.separator) != dirPath.length() - 1 )
        {
            dirPath += File.separator;
        }

        File oldFile = new File(this._lastSavedDirPath + this._lastSavedFileName);
        if ( !oldFile.exists() )
        {
            throwException(ExceptionCode.INVALID_UPLOAD_PROCESS);
        }

        checkInsideDir(dirPath, newFileName);

        File targetDir = new File(dirPath);
        if ( !targetDir.exists() )
        {
            if ( this._autoMakeDirs )
            {
                // If mkdirs fails here, the renameTo below fails and is reported as
                // INVALID_UPLOAD_PROCESS.
                targetDir.mkdirs();
            }
            else
            {
                throw new CrossUploaderException(ExceptionCode.FILEPATH_NOT_FOUND);
            }
        }

        // 중복파일명을 허용하지 않을 경우
        String realFileName = newFileName;
        if ( !overwrite )
        {
            realFileName = getUniqueFileName(dirPath, realFileName);
        }
        checkInsideDir(dirPath, realFileName);

        File newFile = new File(dirPath + realFileName);

        // 중복파일명을 허용할 경우(자기 자신은 지우지 않는다)
        if ( overwrite && newFile.exists() && !newFile.getAbsoluteFile().equals(oldFile.getAbsoluteFile()) )
        {
            boolean deleted = newFile.delete();

            if ( !deleted )
            {
                throwException(ExceptionCode.INVALID_UPLOAD_PROCESS);
            }
        }

        // 파일의 이름을 변경하여 새로운 경로로 이동함
        if ( !oldFile.renameTo(newFile) )
        {
            throwException(ExceptionCode.INVALID_UPLOAD_PROCESS);
        }

        // These fields change only after a successful move, so a failed save keeps pointing at the
        // file that is still in place. The directory path set here always ends with a separator.
        this._lastSavedDirPath = dirPath;
        this._lastSavedFileName = realFileName;
        this._saved = true;
    }

    /**
     * 파일의 InputStream 을 얻어낸다.
     * 
     * @return 파일의 InputStream, 파일이 없으면 null
     */
    public InputStream getInputStream() throws CrossUploaderException
    {
        File file = getFile();
        if ( file == null )
        {
            return null;
        }

        FileInputStream fi = null;

        try
        {
            // The caller owns the returned stream and must close it. The file can still vanish
            // between getFile and this open, which gives FILE_NOT_FOUND.
            fi = new FileInputStream(file);
        }
        catch ( FileNotFoundException fe )
        {
            throwException(ExceptionCode.FILE_NOT_FOUND, fe.getMessage());
        }

        return fi;
    }

    /**
     * 파일을 얻어낸다.
     */
    public File getFile()
    {
        String dirPath = this._lastSavedDirPath;
        String fileName = this._lastSavedFileName;
        if ( fileName == null || dirPath == null || fileName.trim().compareTo("") == 0 || dirPath.trim().compareTo("") == 0 )
        {
            return null;
        }

        // The names are trimmed here in the same way save trims them.
        dirPath = dirPath.trim();
        fileName = fileName.trim();

        // 구분자 부착
        if ( dirPath.lastIndexOf(File.separator) != dirPath.length() - 1 )
        {
            dirPath += File.separator;
        }

        File file = new File(dirPath + fileName);
        // A directory or a missing file both give null, so callers get a File only for an existing
        // regular file.
        if ( file == null || !file.exists() || !file.isFile() )
        {
            return null;
        }

        return file;
    }
}
