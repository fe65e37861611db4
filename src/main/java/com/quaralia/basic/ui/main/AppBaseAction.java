/*
 * Empty abstract base tying app-side actions to BaseController.
 */
package com.quaralia.basic.ui.main;

import com.quaralia.basic.controller.BaseController;

public abstract class AppBaseAction extends BaseController {

}
