// Patch of the host, MicroEmulator 2.0.4: its TextField.setString(null) throws a
// NullPointerException, where MIDP 2.0 says that null empties the field (the Options screen
// relies on it). Loaded as a Java agent (target/LocViewer-host-patch.jar), it makes setString
// take null as "" before MicroEmulator's own code runs.
package standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class TextFieldPatch implements ClassFileTransformer {

    public static void premain(String options, Instrumentation instrumentation) {
        instrumentation.addTransformer(new TextFieldPatch());
    }

    public byte[] transform(ClassLoader loader, String name, Class<?> type, ProtectionDomain domain,
            byte[] bytes) {
        if (!"javax/microedition/lcdui/TextField".equals(name)) {
            return null;
        }
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassAdapter(writer) {
            public MethodVisitor visitMethod(int access, String method, String desc, String signature,
                    String[] exceptions) {
                MethodVisitor visitor = super.visitMethod(access, method, desc, signature, exceptions);
                if (!method.equals("setString") || !desc.equals("(Ljava/lang/String;)V")) {
                    return visitor;
                }
                return new MethodAdapter(visitor) {
                    public void visitCode() {
                        super.visitCode();
                        Label notNull = new Label();
                        visitVarInsn(Opcodes.ALOAD, 1);
                        visitJumpInsn(Opcodes.IFNONNULL, notNull);
                        visitLdcInsn("");
                        visitVarInsn(Opcodes.ASTORE, 1);
                        visitLabel(notNull);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }
}
