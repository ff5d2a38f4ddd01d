/*
 * Callable that runs PerformanceUtil.testFastVSJackson 1001 times on the same data list and flag,
 * returning the String from the last run.
 */
package kd.fi.v2.fah.formplugin.devtools.task;

import java.util.List;
import java.util.concurrent.Callable;

import kd.fi.v2.fah.formplugin.devtools.pojo.FahEventDto;
import kd.fi.v2.fah.formplugin.devtools.util.PerformanceUtil;

public class JSONTestTask implements Callable<String> {

	Integer taskNo;

	/**
	 * Held by reference, so several tasks built from one list all work on the same objects.
	 */
	List<FahEventDto> data;

	boolean flag;

	public JSONTestTask(Integer taskNo,  List<FahEventDto> data,boolean flag) {
		this.taskNo = taskNo;
		this.data=data;
		this.flag=flag;
	}

	@Override
	public String call() throws Exception {

		// repeated runs whose results are discarded; only the final run is returned
		for(int i=0;i<1000;i++){
			PerformanceUtil.testFastVSJackson(taskNo, data, flag);
		}

		return PerformanceUtil.testFastVSJackson(taskNo, data, flag);

	}
}
