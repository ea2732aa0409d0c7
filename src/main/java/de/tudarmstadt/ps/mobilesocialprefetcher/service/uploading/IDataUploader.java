package de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading;

/**
 * Interface specifying the main data synchronization method which has to be
 * implemented by concrete data uploaders.
 * 
 */
public interface IDataUploader {

	/**
	 * Sends unsynchronized data from the uploader's data source to a remote
	 * server.
	 * 
	 * @return <code>true</code> if data was completely synced, otherwise
	 *         <code>false</code>
	 * @throws Exception
	 */
	public boolean synchronizeData() throws Exception;

	/**
	 * Releases the references held by this uploader.
	 */
	public void destroy();
}
