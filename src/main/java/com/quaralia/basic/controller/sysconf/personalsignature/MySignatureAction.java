/*
 * Backs the form for creating or editing the logged-in user's own personalized signatures.
 * pageLoad reads the sysGuid request parameter. When it is present, pageLoad fills subject,
 * content and order number from the stored signature and tells the page edit=true; otherwise it
 * tells the page edit=false. add inserts a new record under a fresh UUID owned by the current
 * user. save updates an existing record only after confirming it belongs to that user. Both add
 * and save write a system log entry and then clear subject and content, and save relies on sysGuid
 * having been read by pageLoad on the same request-scoped instance.
 */
package com.quaralia.basic.controller.sysconf.personalsignature;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.MetaDataLogCode;
import com.quaralia.frame.service.metadata.personalsignature.api.ISignatureService;
import com.quaralia.frame.service.metadata.personalsignature.entity.FrameSignature;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 个性化签名
 */
@RestController("mysignatureaction")
@Scope("request")
@RightRelation(MySignatureListAction.class)
public class MySignatureAction extends BaseController
{
    
    @Autowired
    private ISignatureService signatureService;
    
    // 签名标题
    private String txtSubject;
    // 个性化签名
    private String mainContent;
    // 唯一标识
    private String sysGuid;   
    
    /**
     * Defaults to 0, so add passes 0 when nothing ever sets an order.
     */
    private Integer orderNumber = 0;
    

    @Override
    public void pageLoad() {
        sysGuid = getRequestParameter("sysGuid");
        if (StringUtil.isNotBlank(sysGuid)) {
            FrameSignature signature = signatureService.getDetail(sysGuid);
            if (signature != null) {
                txtSubject = signature.getSubject();
                mainContent = signature.getSignContent();
                // If no signature matches the guid, the fields keep their previous values.
                orderNumber = signature.getOrderNumber();
            }
            // Edit mode is reported whenever a guid was supplied, even if no stored signature
            // matched it.
            addCallbackParam("edit", true);
        }
        else {
            // Starts the editor empty for a new signature.
            mainContent = "";
            addCallbackParam("edit", false);
        }

    }
    
    /**
     * @Description：添加签名的操作
     * @return void
     */
    public void add() {
        // The same random guid is the record key and appears in the log text, so a log entry can
        // be matched to its record.
        String newGuid = UUID.randomUUID().toString();
        signatureService.insert(newGuid, userSession.getUserGuid(),
                mainContent, txtSubject, orderNumber);
        
        insertSystemLog("增加", MetaDataLogCode.getInstance().getSubSystemType(),
                new StringBuilder("添加个性化签名。签名唯一Guid：").append(newGuid).append("；标题：")
                .append(txtSubject).toString());
        
        // Clearing subject and content after insertion resets the form for the next entry.
        txtSubject = "";
        mainContent = "";
        
        addCallbackParam("msg", l("添加成功"));
    }

    /**
     * @Description：保存签名的修改
     * @return void
     */
    public void save() {
        // A blank or foreign guid ends save silently, with no update, log or message callback.
        if (!isOwnSignature(sysGuid)) {
            return;
        }
        signatureService.update(sysGuid,mainContent,txtSubject,orderNumber);
        insertSystemLog("修改", MetaDataLogCode.getInstance().getSubSystemType(),
                new StringBuilder("修改个性化签名。签名唯一Guid：").append(sysGuid).append("；标题：")
                .append(txtSubject).toString());
        // 保存完成后要覆盖掉默认的内容
        txtSubject = "";
        mainContent = "";
        
        addCallbackParam("msg", l("保存成功"));
    }

    /**
     * Loads every signature of the logged-in user and looks for the guid by linear search. For
     * example, guid "b" against the user's list [a, b] returns true, while a blank guid or a null
     * list returns false.
     */
    private boolean isOwnSignature(String guid) {
        if (StringUtil.isBlank(guid)) {
            return false;
        }
        List<FrameSignature> list = signatureService.select(userSession.getUserGuid());
        if (list != null) {
            for (FrameSignature signature : list) {
                if (guid.equals(signature.getSysGuid())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 签名标题
     */
    public String getTxtSubject() {
        return txtSubject;
    }

    public void setTxtSubject(String txtSubject) {
        this.txtSubject = txtSubject;
    }

    /**
     * 签名内容
     */
    public String getMainContent() {
        return mainContent;
    }

    public void setMainContent(String mainContent) {
        this.mainContent = mainContent;
    }
    
    public Integer getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(Integer orderNumber) {
		this.orderNumber = orderNumber;
	}
    
}
