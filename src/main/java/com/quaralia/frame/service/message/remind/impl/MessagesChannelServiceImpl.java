/*
 * Provides create, read, update and delete operations and searches over two tables,
 * messages_channel and messages_ioscertification, through the shared CommonDao. Inserts fill in a
 * random UUID rowguid when none is set. The channel existence checks let a caller test a new
 * channelid or channelname for clashes while leaving out the row being edited.
 */
package com.quaralia.frame.service.message.remind.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.message.remind.api.IMessagesChannelService;
import com.quaralia.frame.service.message.remind.entity.MessagesChannel;
import com.quaralia.frame.service.message.remind.entity.MessagesIOSCertification;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 消息渠道与推送证书服务
 */
@Service
public class MessagesChannelServiceImpl implements IMessagesChannelService
{
    /**
     * This fetches the singleton on each call instead of holding it in a field.
     */
    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    @Override
    public MessagesChannel getChanneByChannelGuid(String rowGuid)
    {
        return dao().find(MessagesChannel.class, rowGuid);
    }

    @Override
    public MessagesChannel getChannelByGuid(String rowGuid)
    {
        // This is the same lookup as getChanneByChannelGuid, by primary key.
        return getChanneByChannelGuid(rowGuid);
    }

    @Override
    public MessagesChannel getChanneByChannelID(String channelID)
    {
        // This looks up a channel by its business code in channelid, not by rowguid.
        return dao().find("select * from messages_channel where channelid = ?", MessagesChannel.class, channelID);
    }

    @Override
    public PageData<MessagesChannel> paginatorAllChannel(String channelID, String channelName, int first, int pageSize,
            String sortField, String sortOrder)
    {
        // The "1 = 1" lets each optional filter append with a leading " and" whether or not an
        // earlier filter was added.
        StringBuilder sql = new StringBuilder("select * from messages_channel where 1 = 1");
        List<Object> params = new ArrayList<>();
        if (channelID != null && !channelID.isBlank()) {
            sql.append(" and channelid like ?");
            // The value is trimmed and wrapped for a substring match. For example, " sms " becomes
            // "%sms%".
            params.add("%" + channelID.trim() + "%");
        }
        if (channelName != null && !channelName.isBlank()) {
            sql.append(" and channelname like ?");
            params.add("%" + channelName.trim() + "%");
        }
        // When sortField is blank, sortOrder is ignored and pages come in ascending ordernumber.
        boolean sorted = sortField != null && !sortField.isBlank();
        return dao().findPage(sql.toString(), MessagesChannel.class, first, pageSize, sorted ? sortField : "ordernumber",
                sorted ? sortOrder : "asc", params.toArray());
    }

    @Override
    public List<MessagesChannel> listAllChannel()
    {
        // rowguid breaks ties between equal ordernumbers, so the order stays stable from call to
        // call.
        return dao().findList("select * from messages_channel order by ordernumber, rowguid", MessagesChannel.class);
    }

    @Override
    public boolean isExistChannelID(String channelID, String excludeRowGuid)
    {
        // The row whose rowguid equals excludeRowGuid is left out, so saving an edited channel
        // does not count as a duplicate of itself. A null exclusion becomes an empty string
        // because "rowguid <> NULL" would match no row and always report false.
        return dao().queryInt("select count(*) from messages_channel where channelid = ? and rowguid <> ?", channelID,
                excludeRowGuid == null ? "" : excludeRowGuid) > 0;
    }

    @Override
    public boolean isExistChannelName(String channelName, String excludeRowGuid)
    {
        // This uses the same exclusion rule as isExistChannelID, applied to channelname.
        return dao().queryInt("select count(*) from messages_channel where channelname = ? and rowguid <> ?",
                channelName, excludeRowGuid == null ? "" : excludeRowGuid) > 0;
    }

    @Override
    public void insertChannel(MessagesChannel channel)
    {
        // A caller-supplied rowguid is kept. Only a null or blank one is replaced with a random
        // UUID.
        if (channel.getRowGuid() == null || channel.getRowGuid().isBlank()) {
            channel.setRowGuid(UUID.randomUUID().toString());
        }
        // A missing flag defaults to 0, so the insert never writes null to this column.
        if (channel.getIsEnableTableBack() == null) {
            channel.setIsEnableTableBack(0);
        }
        dao().insert(channel);
    }

    @Override
    public void update(MessagesChannel channel)
    {
        dao().update(channel);
    }

    @Override
    public void deleteChannelByGuid(String rowGuid)
    {
        dao().deleteByKey(MessagesChannel.class, rowGuid);
    }

    @Override
    public void uploadIOSCertification(MessagesIOSCertification cer)
    {
        // As for channels, a blank rowguid gets a random UUID before the insert.
        if (cer.getRowGuid() == null || cer.getRowGuid().isBlank()) {
            cer.setRowGuid(UUID.randomUUID().toString());
        }
        dao().insert(cer);
    }

    @Override
    public void updateIOSCertification(MessagesIOSCertification cer)
    {
        dao().update(cer);
    }

    @Override
    public void deleteIOSCertification(String rowGuid)
    {
        dao().deleteByKey(MessagesIOSCertification.class, rowGuid);
    }

    @Override
    public MessagesIOSCertification getCerByGuid(String rowGuid)
    {
        return dao().find(MessagesIOSCertification.class, rowGuid);
    }

    @Override
    public List<MessagesIOSCertification> listCerOfApp(String appGuid)
    {
        // This returns one app's certificates in upload order, oldest first.
        return dao().findList("select * from messages_ioscertification where iosappguid = ? order by uploadtime",
                MessagesIOSCertification.class, appGuid);
    }

    @Override
    public List<MessagesIOSCertification> listAllIOSCertification()
    {
        // Certificates are grouped by app, and within each app ordered by upload time.
        return dao().findList("select * from messages_ioscertification order by iosappguid, uploadtime",
                MessagesIOSCertification.class);
    }

    @Override
    public int countAllIOSCer()
    {
        return dao().queryInt("select count(*) from messages_ioscertification");
    }
}
