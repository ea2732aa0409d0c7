/*
 * Collector contract: fetchData does one collection run and may throw; destroy tears the collector
 * down.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting;

public interface IDataCollector {

	void fetchData() throws Exception;
	
	void destroy();

}
