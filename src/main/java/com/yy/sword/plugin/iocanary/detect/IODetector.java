/*
 * Decides whether a single file operation is worth reporting and, if so, publishes it as an IO
 * issue. For each operation it picks the main-thread or background threshold by the calling
 * thread. It captures the current stack, drops the report if the stack text contains a configured
 * keyword or its key was already published, and otherwise builds a JSON issue with the stack,
 * path, operation name, size, cost and thread name. It then marks the key as published.
 */
package com.yy.sword.plugin.iocanary.detect;

import android.os.Looper;
import android.util.Pair;

import com.yy.base.utils.MD5Utils;
import com.yy.base.utils.json.JsonParser;
import com.yy.sword.core.report.BugReportIssue;
import com.yy.sword.core.report.IssuePublisher;
import com.yy.sword.core.util.SwordLog;
import com.yy.sword.plugin.IFileOperate;
import com.yy.sword.plugin.PluginHelper;
import com.yy.sword.plugin.SharePluginInfo;
import com.yy.sword.plugin.iocanary.IOConfig;
import com.yy.sword.plugin.iocanary.util.IOCanaryUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IO检测内部实现
 *
 * <p>
 * 根据配置的阈值判断文件操作是否需要上报，是则带上堆栈发布 IO 问题
 */
public class IODetector extends IssuePublisher implements IFileOperate {

    private static final String TAG = "IOInMainThreadDetector";
    private final IOConfig mIOConfig;

    public IODetector(IssuePublisher.OnIssueDetectListener issueListener, IOConfig ioConfig) {
        super(issueListener);
        mIOConfig = ioConfig;
    }

    /**
     * Description: 文件操作回调
     */
    @Override
    public void onOperate(int opFlag, String file, long bufSize, long cost) {
        // The calling thread picks the rule: a cost of 500 on a background thread is not reported
        // under the default 1000 threshold, while the same cost on the main thread is reported
        // under the default 100.
        boolean isReport;
        //若不在主线程
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            //若配置了BG监控且超出了阀值
            isReport = mIOConfig.detectFileIOInBGThread && cost > mIOConfig.fileBGThreadTriggerThreshold;
        } else {
            //若配置了主线程监控且超出了阀值
            isReport = mIOConfig.detectFileIOInMainThread && cost > mIOConfig.fileMainThreadTriggerThreshold;
        }

        if (isReport) {
            // The Throwable is created here so the captured stack shows the path that led to this
            // file operation; first is the stack text used for filtering and content, second is
            // the key used for deduplication.
            Pair<String, String> stackKeyPair = IOCanaryUtil.getThrowableStack(new Throwable());
            String stackContent = stackKeyPair.first;
            String stackKey = stackKeyPair.second;

            // Substring match against the whole stack text, so a keyword matching any frame
            // suppresses the report.
            boolean isInkeyWordList = PluginHelper.isInkeyWordList(mIOConfig.keyWordList, stackContent);
            if (isInkeyWordList) {
                SwordLog.d(TAG, " io issue in keyWordList; key:%s", stackContent);
                return;
            }

            //重复上报
            if (isPublished(stackKey)) {
                SwordLog.d(TAG, " io issue already published; key:%s", stackContent);
                return;
            }

            BugReportIssue ioIssue = new BugReportIssue("IO");
            ioIssue.setUploadLog(true);
            // The issue key is the MD5 of the stack key, so reports from the same call path share
            // one key.
            ioIssue.setKey(MD5Utils.getMD5String(stackKey));
            ioIssue.setDesc("IO操作");
            JSONObject content = JsonParser.obtainJSONObject();
            // If a put fails, the error is logged and the issue is still published with whatever
            // fields were already added.
            try {
                content.put(SharePluginInfo.ISSUE_SUB_TYPE, SharePluginInfo.IssueType.ISSUE_IO_TRACE);
                content.put(SharePluginInfo.ISSUE_FILE_STACK, stackContent);
                content.put(SharePluginInfo.ISSUE_FILE_BRANCH, "hiyo-android_module_lib_build_feature");
                content.put(SharePluginInfo.ISSUE_FILE_PATH, file);
                content.put(SharePluginInfo.ISSUE_FILE_OP_TYPE, IOCanaryUtil.getOptName(opFlag));
                content.put(SharePluginInfo.ISSUE_FILE_SIZE, bufSize);
                content.put(SharePluginInfo.ISSUE_FILE_COST_TIME, cost);
                content.put("thread", Thread.currentThread().getName());
            } catch (JSONException e) {
                SwordLog.e(TAG, "json content error: %s", e);
            }
            ioIssue.setContent(content);
            publishIssue(ioIssue);
            SwordLog.i(TAG, "io issue publish, key:%s", stackContent);
            // Marking after publishing makes a later operation from the same stack return at the
            // isPublished check above instead of reporting again.
            markPublished(stackKey);
        }
    }
}
