/*
 * Unchecked exception for server-side rechecks of a bound component that fail. Both detailed
 * constructors build the message from the action, component id, bind and reason. The five-string
 * form adds the vtype name, which is how it differs from the required-field form.
 */
package com.quaralia.core.exception.security;

/**
 * 服务端重复的必填、vtype 校验未通过（前台校验被绕过或篡改）
 */
public class BindVtypeTamperedException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public BindVtypeTamperedException(String message)
    {
        super(message);
    }

    public BindVtypeTamperedException(String actionName, String componentId, String bind, String requiredMessage)
    {
        super(actionName + "：组件【" + componentId + "】（" + bind + "）必填校验未通过：" + requiredMessage);
    }

    public BindVtypeTamperedException(String actionName, String componentId, String bind, String vtype,
            String validateMessage)
    {
        super(actionName + "：组件【" + componentId + "】（" + bind + "）" + vtype + "校验未通过：" + validateMessage);
    }
}
