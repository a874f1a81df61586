/*
 * Stand-in for the platform's part in a run: loads the class by name and either runs its main or,
 * as the platform does, hands a component its arguments and a message and calls
 * execute(HiATLParam, HiMessageContext), or calls a handler's IHandler.process; then prints the
 * return code (or the exception) and the resulting body.
 *
 *   CLASS [ARG ...]            a class with a main, given no NAME=VALUE: its main, with the ARGs
 *   CLASS [NAME=VALUE ...]     NAME=VALUE an argument, body.NAME=VALUE a body field,
 *                              body=@FILE a raw body, format.NAME=F1|F2 a batch format over fields
 */
package stubs;

import com.brinofen.atc.bat.HiBatchProcess;
import com.brinofen.engine.invoke.load.HiDelegate;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class Runner {

	public static void main(String[] args) throws Exception {
		// handlers read the server's Logger when their class loads
		HiContext.getCurrentContext().setProperty("SVR.log", HiLog.getLogger("SVR.log"));
		Class<?> cls = Class.forName(args[0]);
		String[] rest = Arrays.copyOfRange(args, 1, args.length);
		if (Arrays.stream(rest).noneMatch(arg -> arg.contains("="))
				&& Arrays.stream(cls.getMethods()).anyMatch(m -> m.getName().equals("main"))) {
			cls.getMethod("main", String[].class).invoke(null, (Object) rest);
			return;
		}

		HiATLParam params = new HiATLParam();
		HiETF body = new HiETF("ROOT");
		HiMessage msg = new HiMessage(body);
		HiMessageContext ctx = new HiMessageContext(msg);
		HiDelegate formats = new HiDelegate();
		ctx.setProperty("CONFIGDECLARE", "BatFormat", formats);
		for (String arg : rest) {
			String name = arg.substring(0, arg.indexOf('='));
			String value = arg.substring(name.length() + 1);
			if (name.equals("body")) {
				msg.setBody(new HiByteBuffer(Files.readAllBytes(Paths.get(value.substring(1)))));
			} else if (name.startsWith("body.")) {
				body.setChildValue(name.substring(5), value);
			} else if (name.startsWith("format.")) {
				formats.getChildsMap().put(name.substring(7), new HiBatchProcess(value.split("\\|")));
			} else {
				params.put(name, value);
			}
		}

		Object target = cls.getDeclaredConstructor().newInstance();
		try {
			if (target instanceof IHandler) {
				((IHandler) target).process(ctx);
			} else {
				Method execute = cls.getMethod("execute", HiATLParam.class, HiMessageContext.class);
				System.out.println("return code: " + execute.invoke(target, params, ctx));
			}
		} catch (InvocationTargetException e) {
			System.out.println("exception: " + e.getCause());
		} catch (Exception e) {
			System.out.println("exception: " + e);
		}
		Object result = ctx.getCurrentMsg().getBody();
		if (result instanceof HiByteBuffer) {
			System.out.write(((HiByteBuffer) result).getBytes());
			System.out.flush();
		} else {
			print((HiETF) result, "");
		}
	}

	private static void print(HiETF node, String prefix) {
		for (HiETF child : node.getChildNodes()) {
			String path = prefix + child.getName();
			if (child.getValue() != null) {
				System.out.println(path + "=" + child.getValue());
			}
			print(child, path + ".");
		}
	}
}
