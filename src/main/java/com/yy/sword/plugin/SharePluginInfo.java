/*
 * Shared constants for the IO canary: the tag under which the IO plugin is looked up, the issue
 * subtype names, the JSON keys that IODetector writes into a reported issue's content, and the
 * integer codes for kinds of file operation.
 */
package com.yy.sword.plugin;

public class SharePluginInfo {

    /**
     * PluginHelper.onFileOperate passes this tag to Sword.with().getPluginByTag and casts the
     * result to IOCanaryPlugin, so the IO plugin must be registered under this same string.
     */
    public static final String TAG_PLUGIN = "io";

    public static final class IssueType {

        /**
         * 可关闭资源没有关闭上报
         */
        public static final String ISSUE_IO_CLOSABLE_LEAK = "IO_CLOSABLE_LEAK ";

        /**
         * 线程操作文件超过阈值上报
         */
        public static final String ISSUE_IO_TRACE = "IO_IN_TRACE";
    }


    //问题子类型
    public static final String ISSUE_SUB_TYPE = "subType";
    //文件路径
    public static final String ISSUE_FILE_PATH = "path";
    //文件大小
    public static final String ISSUE_FILE_SIZE = "size";
    //耗时
    public static final String ISSUE_FILE_COST_TIME = "cost";
    //堆栈
    public static final String ISSUE_FILE_STACK = "stack";
    //操作类型
    public static final String ISSUE_FILE_OP_TYPE = "opType";
    //每次读/写buffer大小
    public static final String ISSUE_FILE_OP_SIZE = "opSize";
    //分支名称
    public static final String ISSUE_FILE_BRANCH = "branch";

    /**
     * These codes travel as opFlag through IFileOperate.onOperate, and IODetector turns them into
     * a name with IOCanaryUtil.getOptName.
     */
    public static final class FileOptFlag {
        public static final int FILE_COPY = 1;
        public static final int FILE_READ = 2;
        public static final int FILE_WRITE = 3;
        public static final int FILE_MD5 = 4;
        public static final int FILE_UNZIP = 5;
    }
}
