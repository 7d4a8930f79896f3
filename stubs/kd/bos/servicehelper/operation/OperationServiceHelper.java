package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.DataStore;
import kd.bos.orm.DataStoreTx;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the host platform's operation runner. It loads the bills, leaves out those not in the status
 * that the operation starts from, runs the validators that the module's metadata registers for the operation,
 * leaves out the bills that got an error, runs the registered services on the rest and applies the
 * operation's own effect (a push: its conversion rule), all in one transaction. A transaction that was
 * rolled back fails the operation.
 */
public class OperationServiceHelper {

    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);
    private static final Map<String, String> START_STATUS = Map.of("submit", "A", "unsubmit", "B", "audit", "B", "unaudit", "C", "delete", "A");

    /** Runs an operation on stored bills (ids) or on new bills (objects). */
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        TXHandle tx = TX.required(opKey);
        try {
            List<ExtendedDataEntity> bills = new ArrayList<>();
            String start = START_STATUS.get(opKey);
            for (Object pk : pks) {
                DynamicObject bill = pk instanceof DynamicObject ? (DynamicObject) pk : BusinessDataServiceHelper.loadSingle(pk, entity);
                if (bill == null) {
                    continue;
                }
                if (start != null && !start.equals(bill.getString(statusField(entity)))) {
                    result.addMessage(bill.getPkValue(), "单据状态不是[" + start + "]，不能执行此操作。", true);
                } else {
                    bills.add(new ExtendedDataEntity(bill, bills.size()));
                }
            }
            ExtendedDataEntity[] all = bills.toArray(new ExtendedDataEntity[0]);
            for (String name : plugIns(entity, opKey, "validators")) {
                AbstractValidator validator = (AbstractValidator) Class.forName(name).getDeclaredConstructor().newInstance();
                validator.initialize(all, option, result);
                validator.validate(all);
            }
            DynamicObject[] passed = bills.stream().filter(b -> !result.getErrorMessages().containsKey(b.getBillPkId()))
                    .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
            for (String name : plugIns(entity, opKey, "services")) {
                AbstractOperationServicePlugIn service = (AbstractOperationServicePlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                service.setOperationVariable(option.getVariables());
                service.process(passed);
            }
            push(opKey, entity, passed);
            applyEffect(opKey, entity, passed);
            Arrays.stream(passed).forEach(b -> result.getSuccessPkIds().add(b.getPkValue()));
        } catch (Exception e) {
            DataStoreTx.rollback(e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            String failure = DataStoreTx.rollbackReason();
            if (failure != null) {
                result.getSuccessPkIds().clear();
                result.setMessage(failure);
            }
            tx.close();
        }
        LOG.info("operation {} on {} {}: {}", opKey, entity, Arrays.toString(pks), result.isSuccess() ? "success" : result);
        return result;
    }

    private static List<String> plugIns(String entity, String opKey, String kind) {
        String names = EntityMetadataCache.text(entity + "." + opKey + "." + kind, "");
        return names.isEmpty() ? List.of() : Arrays.stream(names.split(",")).map(String::trim).toList();
    }

    private static String statusField(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getStatusField();
    }

    /**
     * A push's conversion rule (entity.op.target, .fields, .writeback) makes a draft of the target entity from
     * each bill: each listed field, entry or entry field (entry.field) copies over, under its own name or the
     * name after the colon; then the bill's write-back field is set and saved.
     */
    private static void push(String opKey, String entity, DynamicObject[] bills) {
        String rule = entity + "." + opKey + ".";
        String target = EntityMetadataCache.text(rule + "target", "");
        for (DynamicObject bill : target.isEmpty() ? new DynamicObject[0] : bills) {
            DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(target));
            for (String field : EntityMetadataCache.text(rule + "fields", "").split(",")) {
                String[] names = field.trim().split(":");
                String[] from = names[0].split("\\.");
                String to = names[names.length - 1];
                if (from.length > 1) {
                    DynamicObjectCollection rows = record.getDynamicObjectCollection(from[0]);
                    for (int i = 0; i < rows.size(); i++) {
                        rows.get(i).set(to, bill.getDynamicObjectCollection(from[0]).get(i).get(from[1]));
                    }
                } else if (bill.get(from[0]) instanceof DynamicObjectCollection) {
                    bill.getDynamicObjectCollection(from[0]).forEach(row -> record.getDynamicObjectCollection(to).add(row.copy(false)));
                } else {
                    record.set(to, bill.get(from[0]));
                }
            }
            record.set(statusField(target), "A");
            DataStore.put(record);
            bill.set(EntityMetadataCache.text(rule + "writeback", ""), true);
            DataStore.put(bill);
        }
    }

    /** Save and submit store the bills whole; the other status operations write the status of a stored bill. */
    private static void applyEffect(String opKey, String entity, DynamicObject[] bills) {
        String status = statusField(entity);
        String newStatus = switch (opKey) {
            case "submit" -> "B";
            case "audit" -> "C";
            case "unsubmit", "unaudit" -> "A";
            default -> null;
        };
        for (DynamicObject given : bills) {
            if ("delete".equals(opKey)) {
                DataStore.remove((Long) given.getPkValue());
                continue;
            }
            DynamicObject stored = newStatus == null || "submit".equals(opKey) ? null : DataStore.find((Long) given.getPkValue());
            DynamicObject bill = stored != null ? stored : given;
            if (newStatus != null) {
                bill.set(status, newStatus);
            }
            if ("audit".equals(opKey)) {
                bill.set("auditdate", new Date());
            }
            if (newStatus != null || "save".equals(opKey)) {
                DataStore.put(bill);
            }
        }
    }
}
