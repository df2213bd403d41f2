// Stand-in for the platform's HTTP API front (stubs/): builds the H2 tables from the entity schema, loads the
// seed files named on the command line and serves on 127.0.0.1 the project's APIs as the platform joins them:
//   POST /kapi/v2/scmc/<mapping>          the @ApiPostMapping method of that value, body fields bound to the
//                                         parameters by name; answers the CustomApiResult, or a failed one
//                                         naming a required parameter that is absent
//   POST /kapi/v2/scmc/<SimpleClassName>  InvReserveCreateApiService or InvProductInBatchApiService with the body
//                                         as params; answers the ApiResult
//   POST /kapi/v2/<app>/<formId>/batchSave the platform's own save, submit and audit of each bill of
//                                         {"data": [...]}, answered through InvBillApiSerializerPlugin
// The userid header sets the current user. Usage: ApiHost <port> [seed.json ...]
package kd.bos.openapi.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.webapi.DeliverNoticeBotpApiService;
import kd.scmc.im.webapi.InvBillApiSerializerPlugin;
import kd.scmc.im.webapi.InvGlobalInventoryApiService;
import kd.scmc.im.webapi.InvProductInBatchApiService;
import kd.scmc.im.webapi.InvReserveCreateApiService;
import kd.scmc.im.webapi.InventoryAvbQtyService;
import kd.scmc.im.webapi.SaleOutBillQueryApiService;

public class ApiHost {

    private static final List<Class<?>> CONTROLLERS = List.of(InvGlobalInventoryApiService.class,
            InventoryAvbQtyService.class, DeliverNoticeBotpApiService.class, SaleOutBillQueryApiService.class);
    private static final List<Class<? extends IBillWebApiPlugin>> PLUGINS = List.of(InvReserveCreateApiService.class,
            InvProductInBatchApiService.class);
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private static final TypeReference<LinkedHashMap<String, Object>> MAP = new TypeReference<LinkedHashMap<String, Object>>() { };

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            loadSeed(Files.readString(Path.of(args[i])));
        }
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("serving on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ApiHost::handle);
        server.start();
        return server;
    }

    /** Saves the rows of {"entity": [{field: value, "entry": [{...}]}]}, ids kept. */
    @SuppressWarnings("unchecked")
    public static void loadSeed(String json) throws IOException {
        for (Map.Entry<String, Object> entity : MAPPER.readValue(json, MAP).entrySet()) {
            for (Object values : (List<?>) entity.getValue()) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity.getKey());
                fill(object, (Map<String, Object>) values);
                SaveServiceHelper.save(new DynamicObject[] {object});
            }
        }
    }

    /** Sets the values; a base data field takes an id or {"number": ...}, an entry a list of rows. */
    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject object, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            FieldProp prop = object.getDataEntityType().getFields().get(entry.getKey());
            if (object.get(entry.getKey()) instanceof DynamicObjectCollection) {
                for (Object row : (List<?>) value) {
                    fill(((DynamicObjectCollection) object.get(entry.getKey())).addNew(), (Map<String, Object>) row);
                }
                continue;
            }
            if (prop != null && prop.isReference() && value instanceof Map) {
                value = BusinessDataServiceHelper.loadSingle(prop.getRefEntity(), "id",
                        new QFilter("number", "=", ((Map<?, ?>) value).get("number")).toArray());
            }
            object.set(entry.getKey(), value);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String userId = exchange.getRequestHeaders().getFirst("userid");
        RequestContext.set(new RequestContext("http://" + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI(), userId == null ? 0L : Long.parseLong(userId)));
        int status = 200;
        String answer;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            answer = route(exchange.getRequestURI().getPath(), body.length == 0 ? new LinkedHashMap<>() : MAPPER.readValue(body, MAP));
            if (answer == null) {
                status = 404;
                answer = "{\"message\":\"not found\"}";
            }
        } catch (Exception e) {
            status = 500;
            answer = SerializationUtils.toJsonString(Map.of("message", String.valueOf(e.getCause() != null ? e.getCause() : e)));
        } finally {
            RequestContext.set(null);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer of the path, or null when no API has it. */
    @SuppressWarnings("unchecked")
    private static String route(String path, Map<String, Object> body) throws Exception {
        String[] parts = path.split("/");
        if (parts.length < 5 || !"kapi".equals(parts[1]) || !"v2".equals(parts[2])) {
            return null;
        }
        if (parts.length == 6 && "batchSave".equals(parts[5])) {
            return batchSave(parts[4], (List<Map<String, Object>>) body.get("data"));
        }
        if (parts.length != 5 || !"scmc".equals(parts[3])) {
            return null;
        }
        for (Class<? extends IBillWebApiPlugin> plugin : PLUGINS) {
            if (plugin.getSimpleName().equals(parts[4])) {
                return SerializationUtils.toJsonString(plugin.getDeclaredConstructor().newInstance().doCustomService(body));
            }
        }
        for (Class<?> controller : CONTROLLERS) {
            for (Method method : controller.getMethods()) {
                ApiPostMapping mapping = method.getAnnotation(ApiPostMapping.class);
                if (mapping != null && mapping.value().equals(parts[4])) {
                    Parameter[] params = method.getParameters();
                    Object[] args = new Object[params.length];
                    for (int i = 0; i < params.length; i++) {
                        Object value = body.get(params[i].getName());
                        ApiParam param = params[i].getAnnotation(ApiParam.class);
                        if (value == null && param != null && param.required()) {
                            return SerializationUtils.toJsonString(CustomApiResult.fail("PARAM_ERROR", "缺少必填参数：" + params[i].getName()));
                        }
                        args[i] = value == null ? null : MAPPER.convertValue(value, MAPPER.constructType(params[i].getParameterizedType()));
                    }
                    return SerializationUtils.toJsonString(method.invoke(controller.getDeclaredConstructor().newInstance(), args));
                }
            }
        }
        return null;
    }

    /** Saves, submits and audits each bill, stopping a bill at the first operation it fails. */
    private static String batchSave(String formId, List<Map<String, Object>> data) {
        List<ApiSaveItemData> items = new ArrayList<>();
        for (Map<String, Object> values : data) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(formId);
            fill(bill, values);
            List<ApiSaveRowErrorData> errors = new ArrayList<>();
            for (String operation : new String[] {"save", "submit", "audit"}) {
                OperationResult result = "save".equals(operation)
                        ? OperationServiceHelper.executeOperate(operation, formId, new DynamicObject[] {bill}, OperateOption.create())
                        : OperationServiceHelper.executeOperate(operation, formId, new Object[] {bill.getPkValue()}, OperateOption.create());
                if (!result.isSuccess()) {
                    HashSet<String> messages = new HashSet<>();
                    for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                        messages.add(info.getMessage());
                    }
                    errors.add(new ApiSaveRowErrorData(formId, null, messages, null, null));
                    break;
                }
            }
            Object id = bill.getPkValue();
            items.add(new ApiSaveItemData(id == null ? null : id.toString(), bill.getString("billno"), errors.isEmpty(), errors));
        }
        OpenApiResult response = new OpenApiResult(true, "0", null, new ApiSaveResult(items));
        return new InvBillApiSerializerPlugin().serialize(response, "application/json", "application/json").getContent();
    }
}
