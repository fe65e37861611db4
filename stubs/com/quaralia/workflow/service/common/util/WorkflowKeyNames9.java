// Stand-in for the workflow engine product (outside product): code-to-label tables of the engine.
package com.quaralia.workflow.service.common.util;

/**
 * 引擎的代码与名称
 */
public class WorkflowKeyNames9
{
    private WorkflowKeyNames9()
    {
    }

    /** 操作类型名称 */
    public static String getOperationName(int operationType)
    {
        switch (operationType) {
            case 2:
                return "返回第一步";
            case 3:
                return "收回";
            case 9:
                return "新建";
            case 10:
                return "通过";
            case 45:
                return "终止";
            default:
                return "";
        }
    }

    /** 流程实例状态名称 */
    public static String getProcessVersionInstanceStatus(int status)
    {
        switch (status) {
            case 10:
                return "运行中";
            case 80:
                return "已办结";
            case 90:
                return "已终止";
            default:
                return "未知";
        }
    }
}
