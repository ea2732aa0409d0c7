/*
 * Defines the abstract base the data collectors extend, redeclaring both collector operations as
 * abstract.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting;

public abstract class AbsDataCollector implements IDataCollector {

	@Override
	public abstract void fetchData() throws Exception;

	@Override
	public abstract void destroy();

}
