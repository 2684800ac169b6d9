/*
 * Writes a ZmqMessage as a flat JSON object holding the message's type, module, task id and data,
 * plus fields that describe the running process. PID, JVM version and agent version are read once
 * when the class loads. The static block also hands the version to ApplicationModel.
 */
package com.garsadex.lrasp.worker.zmq.message;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.garsadex.lrasp.api.ApplicationModel;
import com.garsadex.lrasp.api.resource.ConfigInfo;
import com.garsadex.lrasp.worker.api.util.ProcessUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class MessageBufferSerializer extends StdSerializer<ZmqMessage> {
    private static final int PID = ProcessUtil.getCurrentPID();
    private static final String JVM_VERSION = ProcessUtil.getJvmVersion();
    private static final String RASP_VERSION = getVersion();
    private static final int RUNTIME_JAVA = 1;

    static {
        ApplicationModel.setRaspVersion(RASP_VERSION);
    }

    public static String getVersion() {
        // The version is the whole text of a classpath resource. An IOException while reading it
        // yields UNKNOWN_VERSION.
        InputStream is = ConfigInfo.class.getResourceAsStream("/com/garsadex/lrasp/version");
        try {
            return IOUtils.toString(is);
        } catch (IOException e) {
            return "UNKNOWN_VERSION";
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    protected MessageBufferSerializer() {
        super(ZmqMessage.class);
    }

    protected MessageBufferSerializer(Class<ZmqMessage> type) {
        super(type);
    }

    @Override
    public void serialize(ZmqMessage value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeStartObject();
        // The type is written as its enum ordinal, which MessageBufferDeserializer turns back into
        // a type through MESSAGE_TYPE.values().
        gen.writeNumberField("message_type", value.getMessageType().ordinal());
        gen.writeStringField("module_id", value.getModuleId());

        String taskId = value.getTaskId();

        // A null task id is written as default-task-id, so this field is never null in the output.
        if (null == taskId) {
            gen.writeStringField("task_id", "default-task-id");
        } else {
            gen.writeStringField("task_id", value.getTaskId());
        }

        gen.writeNumberField("pid", PID);
        gen.writeNumberField("runtime", RUNTIME_JAVA);
        gen.writeStringField("runtime_version", JVM_VERSION);
        gen.writeStringField("rasp_version", RASP_VERSION);
        // The timestamp is taken when the message is serialized, not when it was created.
        gen.writeNumberField("time", System.currentTimeMillis());
        gen.writeStringField("platform", System.getProperty("os.name").toLowerCase());
        gen.writeStringField("probe_id", ApplicationModel.getAgentId());

        // data goes through the provider, so its bean properties use the calling mapper's
        // serializer setup.
        gen.writeObjectField("data", value.getData());

        gen.writeEndObject();
    }
}
