/*
 * Abstract controller whose authorize runs the full ownership-check chain whenever the base
 * authorization passes, with no isSub parameter needed.
 */
package com.quaralia.basic.controller.orga;

import com.quaralia.core.utils.string.StringUtil;

/**
 * 不管前台传入什么参数，都只校验户看
 */
public abstract class FrameOrganBaseNoIsSubController extends FrameOrganBaseController{
	
	@Override
	public String authorize(String cmd) {
		 String result = getBaseAuthorizeValue(cmd);
	        if (StringUtil.isBlank(result)) {
	            return getValidateValue();
	        }
	        return result;
    }
}
