/*
 * Shows a message in a Form with one command per label, either at once or, when deferred, by
 * handing the form to the owner's returnScreen. Picking a command calls owner.handleCommand with
 * dialogId, the label's index and the two extra values.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class MessageBox implements CommandListener
{
	private BoardCanvas owner;
	private int dialogId;
	private boolean deferred;
	private Display display;
	private int extraA;
	private int extraB;
	private String[] labels;
	private Command[] commands = null;

	public MessageBox(int dialogId, String message, String[] labels, boolean deferred, BoardCanvas owner, int extraA, int extraB)
	{
		this.dialogId = dialogId;
		this.owner = owner;
		this.deferred = deferred;
		this.display = owner.display;
		this.extraA = extraA;
		this.extraB = extraB;
		this.labels = labels;
		this.display.getCurrent();
		this.buildForm(message);
	}

	private final void buildForm(String message)
	{
		Form form = new Form("提示信息");
		int index = 0;

		if (message != null)
		{
			// The message is prefixed with a space and a line break. A null message leaves the
			// form holding only its commands.
			String text = " \n".concat(String.valueOf(message));
			form.append(text);
		}

		form.setCommandListener(this);

		this.commands = new Command[this.labels.length];
		int count = this.labels.length;

		while (index < count)
		{
			// All commands share type OK and priority 2, so commandAction tells them apart by
			// reference, which also keeps equal labels distinct.
			Command command = new Command(this.labels[index], Command.OK, 2);
			this.commands[index] = command;
			form.addCommand(command);
			++index;
		}

		if (!this.deferred)
		{
			this.display.setCurrent(form);
		}
		else
		{
			this.owner.returnScreen = form;
		}
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		int index = 0;
		int count = this.labels.length;

		while (index < count)
		{
			if (command == this.commands[index])
			{
				this.owner.handleCommand(this.dialogId, index, this.extraA, this.extraB);
			}

			index += 1;
		}
	}
}
