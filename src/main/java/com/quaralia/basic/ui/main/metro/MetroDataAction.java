/*
 * Request-scoped REST controller named "metrodataaction" that overrides the page-load hook from
 * AppBaseAction with an empty body.
 */
package com.quaralia.basic.ui.main.metro;

import com.quaralia.basic.ui.main.AppBaseAction;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * metro风格的后台处理action
 * 
 */
@RestController("metrodataaction")
@Scope("request")
public class MetroDataAction extends AppBaseAction {

    @Override
    public void pageLoad() {

    }

}
