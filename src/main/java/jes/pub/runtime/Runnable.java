package jes.pub.runtime;

/**
 * 平台任务：调度器调用 run()，任务在 run(taskConfig) 中执行
 */
public abstract class Runnable implements java.lang.Runnable {

	public abstract void run(String taskConfig);

	/** 调度入口，任务配置为空 */
	public void run() {
		run(null);
	}
}
