package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the host platform's operation runner. It loads the bills, runs the validators that the
 * module's metadata registers for the operation, leaves out the bills that got an error, runs the
 * registered services on the rest and applies the operation's own effect, all in one transaction.
 */
public class OperationServiceHelper {

    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);

    /** Runs an operation on stored bills (ids) or on new bills (objects). */
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        TXHandle tx = TX.required(opKey);
        try {
            List<ExtendedDataEntity> bills = new ArrayList<>();
            for (Object pk : pks) {
                DynamicObject bill = pk instanceof DynamicObject ? (DynamicObject) pk : BusinessDataServiceHelper.loadSingle(pk, entity);
                if (bill != null) {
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
            applyEffect(opKey, entity, passed);
            Arrays.stream(passed).forEach(b -> result.getSuccessPkIds().add(b.getPkValue()));
        } catch (Exception e) {
            tx.markRollback();
            result.getSuccessPkIds().clear();
            result.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            tx.close();
        }
        LOG.info("operation {} on {} {}: {}", opKey, entity, Arrays.toString(pks), result.isSuccess() ? "success" : result);
        return result;
    }

    private static List<String> plugIns(String entity, String opKey, String kind) {
        String names = EntityMetadataCache.text(entity + "." + opKey + "." + kind, "");
        return names.isEmpty() ? List.of() : Arrays.stream(names.split(",")).map(String::trim).toList();
    }

    private static void applyEffect(String opKey, String entity, DynamicObject[] bills) {
        String status = EntityMetadataCache.getDataEntityType(entity).getStatusField();
        String newStatus = switch (opKey) {
            case "submit" -> "B";
            case "audit" -> "C";
            case "unsubmit", "unaudit" -> "A";
            default -> null;
        };
        for (DynamicObject bill : bills) {
            if ("delete".equals(opKey)) {
                DataStore.remove((Long) bill.getPkValue());
                continue;
            }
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
