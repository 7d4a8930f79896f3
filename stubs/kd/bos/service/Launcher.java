package kd.bos.service;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Stand-in for the host platform's start: loads a JSON data file into the store, runs one operation on
 * the given ids and prints the result and the stored records.
 * Usage: Launcher data.json entity operation id[,id...] [variable=value ...]
 */
public class Launcher {

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: Launcher data.json entity operation id[,id...] [variable=value ...]");
            System.exit(2);
        }
        try (Reader in = new FileReader(args[0], StandardCharsets.UTF_8)) {
            DataStore.load(in);
        }
        OperateOption option = OperateOption.create();
        Arrays.stream(args, 4, args.length).map(v -> v.split("=", 2)).forEach(v -> option.setVariableValue(v[0], v.length > 1 ? v[1] : ""));
        Object[] ids = Arrays.stream(args[3].split(",")).map(Long::valueOf).toArray();
        OperationResult result = OperationServiceHelper.executeOperate(args[2], args[1], ids, option);
        System.out.println(result);
        System.out.println(DataStore.dump());
        System.exit(result.isSuccess() ? 0 : 1);
    }
}
