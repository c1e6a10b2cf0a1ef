package com.yy.sword.plugin;

/**
 * Receives each timed file operation; the detector compares cost against configured thresholds.
 */
public interface IFileOperate {
    /**
     * 文件操作
     *
     * @param opFlag   操作类型
     * @param file     文件
     * @param bufSize  大小
     * @param cost     消耗时间
     */
    void onOperate(int opFlag, String file, long bufSize, long cost);
}
