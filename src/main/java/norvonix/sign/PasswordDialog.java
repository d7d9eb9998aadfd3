/*
 * Shows a modal password prompt owned by another dialog: the caller shows it, and once it hides,
 * reads getSelectedOption to learn whether OK or Cancel was chosen and getPassword for the typed
 * characters. The buttons and the Enter and Escape keys all reach the same outcome by setting
 * selectedOption and hiding the dialog, which lets the blocked setVisible(true) call return.
 */
package norvonix.sign;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

public class PasswordDialog extends JDialog implements ActionListener
{

	private JLabel jLabelPassword;

	private JPasswordField jPasswordField;

	private JButton jButtonOK;
	private JButton jButtonCancel;

	/**
	 * Filled only by the OK button's extra listener; Enter does not set it, and getPassword reads
	 * the field instead.
	 */
	char password[];

	/**
	 * Stays null if the window is closed from its title bar before any choice, since windowClosing
	 * does nothing.
	 */
	private String selectedOption;

	public static final String OPTION_OK = "OK";
	public static final String OPTION_CANCEL = "CANCEL";

	public String getSelectedOption()
	{
		return selectedOption;
	}

	public char[] getPassword()
	{
		return jPasswordField.getPassword();
	}

	public PasswordDialog(JDialog dialog, String title)
	{
		super(dialog, title, true);

		final PasswordDialog self = this;

		jLabelPassword = new JLabel();
		jPasswordField = new JPasswordField();
		jButtonOK = new JButton();
		jButtonCancel = new JButton();

		this.setAlwaysOnTop(true);

		// With a null layout, every component is placed by the fixed setBounds values below.
		getContentPane().setLayout(null);

		jLabelPassword.setFont(new Font("Tahoma", Font.BOLD, 10));
		jLabelPassword.setText("Enter Password");
		getContentPane().add(jLabelPassword);
		jLabelPassword.setBounds(10, 30, 100, 20);

		getContentPane().add(jPasswordField);
		jPasswordField.setBounds(120, 30, 170, 20);

		jButtonOK.setText("OK");
		// OK gets two listeners: this one copies the password, and the dialog itself, added later,
		// records the option and hides.
		jButtonOK.addActionListener(new ActionListener()
		{
			@Override
			public final void actionPerformed(ActionEvent event)
			{
				self.password = self.jPasswordField.getPassword();
			}
		});

		getContentPane().add(jButtonOK);
		jButtonOK.setBounds(120, 60, 70, 23);

		jButtonCancel.setText("Cancel");
		getContentPane().add(jButtonCancel);
		jButtonCancel.setBounds(200, 60, 90, 23);

		this.setSize(328, 140);
		this.setLocationRelativeTo(dialog);

		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public final void windowClosing(WindowEvent event)
			{
			}
		});

		jButtonOK.setActionCommand(OPTION_OK);
		jButtonOK.addActionListener(this);

		jButtonCancel.setActionCommand(OPTION_CANCEL);
		jButtonCancel.addActionListener(this);

		// Enter in the field fires this "PASSWORD" command, which actionPerformed ignores; the key
		// handler added next is what turns Enter into OK.
		jPasswordField.setActionCommand("PASSWORD");
		jPasswordField.addActionListener(this);
		jPasswordField.addKeyListener(new KeyHandler());
	}

	final class KeyHandler implements KeyListener
	{

		private PasswordDialog owner;

		KeyHandler()
		{
			owner = PasswordDialog.this;
		}

		@Override
		public final void keyTyped(KeyEvent event)
		{
		}

		@Override
		public final void keyPressed(KeyEvent event)
		{
			// While the password field has focus, Enter and Escape act like the OK and Cancel
			// buttons.
			if (event.getKeyCode() == KeyEvent.VK_ENTER)
			{
				owner.selectedOption = OPTION_OK;
				System.out.println("selectedOption " + owner.selectedOption);
				owner.setVisible(false);

			}
			if (event.getKeyCode() == KeyEvent.VK_ESCAPE)
			{
				owner.selectedOption = OPTION_CANCEL;
				System.out.println("selectedOption " + owner.selectedOption);
				owner.setVisible(false);
			}

		}

		@Override
		public final void keyReleased(KeyEvent event)
		{
		}

	}

	public void actionPerformed(ActionEvent event)
	{
		String command = event.getActionCommand();

		// Any other command, such as the field's "PASSWORD", leaves selectedOption and visibility
		// unchanged.
		if (command.equals(OPTION_OK))
		{
			selectedOption = OPTION_OK;
			setVisible(false);
		}
		else if (command.equals(OPTION_CANCEL))
		{
			selectedOption = OPTION_CANCEL;
			setVisible(false);
		}
	}
}
