/*
 * Callable that runs PerformanceUtil.testDBvsRedis once with the task number, head size and line
 * size given at construction, returning its String result to the executor.
 */
package kd.fi.v2.fah.formplugin.devtools.task;

import java.util.concurrent.Callable;

import kd.fi.v2.fah.formplugin.devtools.util.PerformanceUtil;

public class DBTestTask implements Callable<String> {

	Integer taskNo;

	Integer headSize;

	Integer lineSize;

	public DBTestTask(Integer taskNo, Integer headSize, Integer lineSize) {
		this.taskNo = taskNo;
		this.headSize = headSize;
		this.lineSize = lineSize;
	}

	@Override
	public String call() throws Exception {
		return PerformanceUtil.testDBvsRedis(taskNo,headSize,lineSize);
	}
}
