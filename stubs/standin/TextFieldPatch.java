// Patch of the host, MicroEmulator 2.0.4, where it breaks MIDP 2.0. Loaded as a Java agent
// (target/LocViewer-host-patch.jar), it changes six of MicroEmulator's classes as they load:
// - TextField.setString(null) throws a NullPointerException, where MIDP 2.0 says that null
//   empties the field (the Options screen relies on it): setString takes null as "".
// - A choice made in a POPUP ChoiceGroup's list notifies the form's focused item, which is no
//   longer the group once the form is shown again: the group itself is notified.
// - Gauge.keyPressed changes an interactive gauge's value without telling the form's
//   ItemStateListener: each step calls notifyStateChanged().
// - Display.setCurrent(Alert, Displayable) shows the alert at once, while an earlier
//   setCurrent(Displayable) still waits in the event queue and then hides the alert; MIDP 2.0
//   says the later call supersedes the earlier one: the queue is let run first.
// - A command chosen in the host's own Menu list reaches the MIDlet while the list is still
//   current, so a screen opened by it takes that list for the MIDlet's screen to return to: the
//   command is taken from the list as chosen (before the screen below refills the list) and handed
//   on through the event queue, after the queued setCurrent of the screen the menu was opened from.
// - On a full-screen Canvas the window's soft keys reach the Canvas as key codes only, so its
//   Commands cannot be reached at all: they open its Commands as on a normal screen.
package standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.EventDispatcher;

public final class TextFieldPatch implements ClassFileTransformer {

    private static final String LCDUI = "javax/microedition/lcdui/";
    // the host's Menu list and its listener
    private static final String MANAGER = "org/microemu/device/impl/ui/CommandManager";
    private static final String MENU = MANAGER + "$1";
    // the window's keys
    private static final String SOFT_KEYS = "org/microemu/device/j2se/J2SEInputMethod";

    public static void premain(String options, Instrumentation instrumentation) {
        instrumentation.addTransformer(new TextFieldPatch());
    }

    public byte[] transform(ClassLoader loader, final String name, Class<?> type, ProtectionDomain domain,
            byte[] bytes) {
        if (!name.equals(LCDUI + "TextField") && !name.equals(LCDUI + "ChoiceGroup$ImplicitListener")
                && !name.equals(LCDUI + "Gauge") && !name.equals(LCDUI + "Display")
                && !name.equals(MENU) && !name.equals(SOFT_KEYS)) {
            return null;
        }
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassAdapter(writer) {
            public MethodVisitor visitMethod(int access, String method, String desc, String signature,
                    String[] exceptions) {
                MethodVisitor visitor = super.visitMethod(access, method, desc, signature, exceptions);
                if (name.endsWith("TextField") && method.equals("setString")
                        && desc.equals("(Ljava/lang/String;)V")) {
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
                if (name.endsWith("ImplicitListener") && method.equals("commandAction")) {
                    return new MethodAdapter(visitor) {
                        public void visitMethodInsn(int opcode, String owner, String called, String calledDesc) {
                            if (called.equals("fireItemStateListener") && calledDesc.equals("()V")) {
                                // the form on the stack is told of the group: this$0
                                super.visitVarInsn(Opcodes.ALOAD, 0);
                                super.visitFieldInsn(Opcodes.GETFIELD, name, "this$0", "L" + LCDUI + "ChoiceGroup;");
                                calledDesc = "(L" + LCDUI + "Item;)V";
                            }
                            super.visitMethodInsn(opcode, owner, called, calledDesc);
                        }
                    };
                }
                if (name.endsWith("Gauge") && method.equals("keyPressed")) {
                    return new MethodAdapter(visitor) {
                        public void visitMethodInsn(int opcode, String owner, String called, String calledDesc) {
                            super.visitMethodInsn(opcode, owner, called, calledDesc);
                            if (called.equals("repaint")) {
                                // the value has just changed
                                super.visitVarInsn(Opcodes.ALOAD, 0);
                                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, name, "notifyStateChanged", "()V");
                            }
                        }
                    };
                }
                if (name.endsWith("Display") && method.equals("setCurrent")
                        && desc.equals("(L" + LCDUI + "Alert;L" + LCDUI + "Displayable;)V")) {
                    return new MethodAdapter(visitor) {
                        public void visitCode() {
                            super.visitCode();
                            visitMethodInsn(Opcodes.INVOKESTATIC, "standin/TextFieldPatch", "runQueue", "()V");
                        }
                    };
                }
                if (name.equals(MENU) && method.equals("commandAction")) {
                    return new MethodAdapter(visitor) {
                        public void visitCode() {
                            // the entry chosen, read before setCurrent(previous) refills the list
                            super.visitCode();
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitFieldInsn(Opcodes.GETFIELD, MENU, "this$0", "L" + MANAGER + ";");
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, MANAGER, "access$000",
                                    "(L" + MANAGER + ";)L" + LCDUI + "List;");
                            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, LCDUI + "List", "getSelectedIndex", "()I");
                            super.visitVarInsn(Opcodes.ISTORE, 3);
                        }

                        public void visitMethodInsn(int opcode, String owner, String called, String calledDesc) {
                            if (called.equals("getSelectedIndex")) {
                                super.visitInsn(Opcodes.POP);
                                super.visitVarInsn(Opcodes.ILOAD, 3);
                                return;
                            }
                            if (called.equals("commandAction")) {
                                // the chosen command waits in the queue behind setCurrent(previous)
                                opcode = Opcodes.INVOKESTATIC;
                                owner = "standin/TextFieldPatch";
                                calledDesc = "(Lorg/microemu/DisplayAccess;" + calledDesc.substring(1);
                            }
                            super.visitMethodInsn(opcode, owner, called, calledDesc);
                        }
                    };
                }
                if (name.equals(SOFT_KEYS) && method.equals("buttonPressed")) {
                    return new MethodAdapter(visitor) {
                        public void visitMethodInsn(int opcode, String owner, String called, String calledDesc) {
                            super.visitMethodInsn(opcode, owner, called, calledDesc);
                            if (called.equals("isFullScreenMode")) {
                                // soft keys are handled as on a normal screen
                                super.visitInsn(Opcodes.POP);
                                super.visitInsn(Opcodes.ICONST_0);
                            }
                        }
                    };
                }
                return visitor;
            }
        }, 0);
        return writer.toByteArray();
    }

    /** Hands the command chosen in the host's Menu list on once the events queued so far have run. */
    public static void commandAction(final DisplayAccess access, final Command command, final Displayable screen) {
        access.getDisplay().callSerially(new Runnable() {
            public void run() {
                access.commandAction(command, screen);
            }
        });
    }

    /**
     * Waits until the display's events queued so far have run, unless called on the event thread
     * itself, which runs them only after this returns.
     */
    public static void runQueue() {
        if (Thread.currentThread().getName().equals(EventDispatcher.EVENT_DISPATCHER_NAME)) {
            return;
        }
        final Object done = new Object();
        synchronized (done) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            try {
                done.wait(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
