/*
 * A Swing window that runs a batch of number lookups: it reads a chosen file line by line, takes
 * the first run of digits from each line, sends it with the entered username and password to an
 * HTTP lookup service, and writes each input line plus the returned code to a second file. The
 * start button checks the inputs, asks where to save, sets running, and builds a RunnerThread,
 * which starts itself. The volatile abort and running flags are shared between the event thread
 * and the worker: the abort button or a failure reply from the service sets abort, and the worker
 * checks it after each line and clears running when it ends.
 */
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class NPL extends JFrame {
	
	private JLabel statusbar = null;
	/**
	 * Full path of the input file; null until a file is approved in the open dialog, and the start
	 * button refuses to run while it is null.
	 */
	private String path = null;
	private JLabel result = null;
	private JTextField username = null;
	private JTextField password = null;
	/**
	 * Both flags are volatile because the event thread writes them and the worker thread reads
	 * them, and the other way round.
	 */
	private volatile boolean abort = false;
	private volatile boolean running = false;
	
	public NPL() {
		//Setup window
		super("Number Portability Lookup Batch Client");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    Container cp = getContentPane();	    
	    // Three rows: credentials, buttons and status labels, added in that order at the end of
	    // the constructor.
	    cp.setLayout(new GridLayout(3,1));
	    
	    username = new JTextField();
	    password = new JPasswordField();
	    
	    JPanel up = new JPanel();
	    up.setBorder(new EmptyBorder(10,10,10,10));
	    up.setLayout(new GridLayout(2,2));
	    up.add(new JLabel("Username:"));
	    up.add(username);
	    up.add(new JLabel("Password:"));
	    up.add(password);
	    
	    JPanel mp = new JPanel();
	    mp.setLayout(new FlowLayout());
	    JButton chooseButton = new JButton("Choose File");
	    JButton startButton = new JButton("Start Batch");
	    JButton abortButton = new JButton("Abort Batch");
	    
	    JPanel dp = new JPanel();
	    dp.setBorder(new EmptyBorder(10,10,10,10));
	    dp.setLayout(new GridLayout(2,1));
	    statusbar = new JLabel("Please choose your CSV file to run");
	    result = new JLabel("Idle");
	    dp.add(result);
	    dp.add(statusbar);
	    
	    abortButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (!running) {
					JOptionPane.showMessageDialog(null, "No batch currently running.", "", JOptionPane.ERROR_MESSAGE);
				}
				// Sets the flag even when idle; run() clears it at start, so a press made while
				// idle does not cancel the next batch.
				abort = true;
				statusbar.setText("Aborting batch...");
	    	}
	    });
	    
	    chooseButton.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent evt) {
	    		JFileChooser fileDialog = new JFileChooser();
	    		fileDialog.setMultiSelectionEnabled(false);
	    		int returnVal = fileDialog.showOpenDialog(NPL.this);
	    		if (returnVal == JFileChooser.APPROVE_OPTION) {
	    			String fileName = fileDialog.getSelectedFile().getName();
	    			path = fileDialog.getSelectedFile().getPath();
	    			System.out.println(path);
	    		    statusbar.setText("File Selected: " + fileName);
	    		}
	    	}
	    });
	    
	    startButton.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent evt) {
	    		// Stops a second worker from starting while one is still writing its output file.
	    		if (running == true) {
	    			JOptionPane.showMessageDialog(null, "A batch is already running.", "", JOptionPane.ERROR_MESSAGE);
	    			return;
	    		}
	    		if (path == null) {
	    			JOptionPane.showMessageDialog(null, "Please choose a file to process", "", JOptionPane.INFORMATION_MESSAGE);
	    			return;
	    		}
	    		if (path == null) {
	    			statusbar.setText("No file has been chosen");
	    			return;
	    		}
	    		String tuser = username.getText();
	    		String tpass = password.getText();	    		
	    		if (tuser.length() == 0) {
	    			JOptionPane.showMessageDialog(null, "Please enter your username and password", "", JOptionPane.INFORMATION_MESSAGE);
	    			return;
	    		}
	    		if (tpass.length() == 0) {
	    			JOptionPane.showMessageDialog(null, "Please enter your username and password", "", JOptionPane.INFORMATION_MESSAGE);
	    			return;
	    		}	    		    		
	    		// A second dialog picks the output file; cancelling leaves running false and
	    		// starts nothing.
	    		JFileChooser fileDialog = new JFileChooser();
	    		fileDialog.setMultiSelectionEnabled(false);
	    		int returnVal = fileDialog.showSaveDialog(NPL.this);
	    		if (returnVal == JFileChooser.APPROVE_OPTION) {
	    			// Set here on the event thread before the worker exists, so a second click is
	    			// rejected even before run() begins.
	    			running = true;
	    			String saveTo = fileDialog.getSelectedFile().getPath();	    			
	    			result.setText("Starting Batch...");
	    			// The constructor calls start() itself, so no reference to the thread is kept.
	    			new RunnerThread(path, saveTo, statusbar, result, tuser, tpass);
	    		}
	    	}
	    });
	    
	    cp.add(up);	    
	    mp.add(chooseButton);
	    mp.add(startButton);
	    mp.add(abortButton);
	    cp.add(mp);
	    cp.add(dp);
	}
	
	private class RunnerThread extends Thread{
		
		/**
		 * Copies of the values at click time; choosing another file during a batch does not change
		 * the file this worker reads.
		 */
		String path = null;
		JLabel status = null;
		JLabel result = null;
		String user = "";
		String pass = "";
		String saveTo = "";
		public RunnerThread(String path, String saveTo, JLabel status, JLabel result, String user, String pass) {
			this.path = path;
			this.status = status;
			this.user = user;
			this.pass = pass;
			this.result = result;
			this.saveTo = saveTo;
			this.start();
		}
		
		public void run() {
			// Clears any abort left over from a press made while no batch was running.
			abort = false;
			status.setText("Opening file");
			//This is the line being processed
			String current = "";
			int numprocessed = 0;
			//Run through the whole file in order
			if (path == null) { 
				status.setText("PLEASE OPEN A FILE");
				return;
			}
			PrintWriter fos = null;
			BufferedReader fb = null;
			try {
				fos = new PrintWriter(new FileWriter(saveTo));
				fb = new BufferedReader(new FileReader(path));
				// Stops when readLine returns null at end of file, which also closes both files,
				// or when an abort sets current to null.
				while (current != null) {
					current = fb.readLine();
					if (current != null) {
						String parsed = extractNumber(current);
						status.setText("Querying " + parsed);
						String qresult = doLookup(user, pass, parsed);
						// Output is the input line, a comma and the code, so "x,447700900123" with
						// code 23410 becomes "x,447700900123,23410"; flushing each line keeps
						// finished results if the batch is aborted or fails.
						fos.println(current + "," + qresult);
						fos.flush();
						result.setText(parsed + " = " + qresult);
						numprocessed++;
						
					} else {
						//EOF
						status.setText("File complete: " + numprocessed + " numbers processed.");
						fb.close();
						fos.flush();
						fos.close();
					}
					//check thread status
					if (abort) {
						//Stop processing this file and leave now.
						abort = false;
						status.setText("Batch aborted after " + numprocessed + " numbers");
						// Checked only after a line is written, so the number being queried always
						// completes before the batch stops.
						current = null;
					}
				}				
				result.setText("Idle");
				running = false;
			} catch (Exception e1) {
				// The exception message goes to the status bar, and the result label keeps the
				// last lookup shown.
				status.setText(e1.getMessage());
				running = false;
			} finally {
				// An abort or an exception leaves the loop before EOF, so both files are closed here;
				// closing them again after EOF does nothing.
				if (fos != null) fos.close();
				try { if (fb != null) fb.close(); } catch (Exception e2) {}
			}			
		}
		
		/**
		 * Returns the first unbroken run of digits, or an empty string if there is none; for "Bob,
		 * +44 7700" the letters, comma, space and plus are skipped, "44" is collected, and the
		 * next space ends the scan.
		 */
		public String extractNumber(String line) {
			if (line == null || line.isEmpty()) return "";
			StringBuilder digits = new StringBuilder();
			boolean inDigits = false;
			for (char c : line.toCharArray()) {
				if (Character.isDigit(c)) {
					digits.append(c);
					inDigits = true;
				} else if (inDigits) {
					break;
				}
			}
			return digits.toString();
		}
		
		
		
		/**
		 * Builds a GET URL from the npl.url system property, or the default base, with the three
		 * values URL-encoded; the one-argument encode uses the platform default charset.
		 */
		private String doLookup(String u, String p, String number) throws Exception {
			String user = URLEncoder.encode(u);
			String pass = URLEncoder.encode(p);
			String msisdn = URLEncoder.encode(number);
			
			//Network code (return result)
			String code = null;
			
			String site = System.getProperty("npl.url", "https://api.comcetera.com/npl") + "?user=" + user + "&pass=" + pass + "&msisdn=" + msisdn;
			URL url = new URL(site);
			// The first reply line is a status; only when it is exactly QUERYOK is a second line
			// read.
			BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
			
			//Status line
			String statusline = br.readLine();
			
			
			//NPL shutdown statuses
			if (statusline.indexOf("FAIL Unsupported region") > -1) {
				// Each recognised failure shows a dialog and sets abort, so the worker stops after
				// writing the current line; the code stays null for that line.
				JOptionPane.showMessageDialog(null, "Unsupported region for your account type. Please contact your account manager.", "", JOptionPane.ERROR_MESSAGE);
				abort = true;
			}
			
			//Daily limit
			if (statusline.indexOf("FAIL Daily limit reached") > -1) {
				JOptionPane.showMessageDialog(null, "Your daily limit has been reached. You can adjust your limit in your account settings.", "", JOptionPane.ERROR_MESSAGE);
				abort = true;
			}
			
			//Your account is out of credit
			if (statusline.indexOf("FAIL Insufficient credit") > -1) {
				JOptionPane.showMessageDialog(null, "Your account is out of credit. Please add funds.", "", JOptionPane.ERROR_MESSAGE);
				abort = true;
			}
			
			//Your account is suspended
			if (statusline.indexOf("ERR 0 There is a problem") > -1) {
				JOptionPane.showMessageDialog(null, "Your account is suspended. Please contact your account manager.", "", JOptionPane.ERROR_MESSAGE);
				abort = true;		
			}
			
			//Incorrect username/password
			if (statusline.indexOf("FAIL Authentication failure") > -1) {
				JOptionPane.showMessageDialog(null, "Username / Password incorrect", "", JOptionPane.ERROR_MESSAGE);
				abort = true;		
			}
			
			//Incorrect username/password
			if (statusline.indexOf("FAIL Invalid password") > -1) {
				JOptionPane.showMessageDialog(null, "Username / Password incorrect", "", JOptionPane.ERROR_MESSAGE);
				abort = true;		
			}
			
			// Any status other than an exact QUERYOK, recognised or not, leaves code null.
			if (statusline.equals("QUERYOK")) {
				//result should be on next line
				// The code is the second space-separated token of the next line, for example "X
				// 23410" gives "23410".
				StringTokenizer st = new StringTokenizer(br.readLine(), " ");
				// Skips the first token; the code is taken from the second.
				st.nextToken();
				//Lookup ok
				code = st.nextToken();
			}
			
			br.close();
			
			return code;
		}
		
	}
	
	
	
	/**
	 * Builds the window, sizes it to its components' preferred sizes, and shows it.
	 */
	public static void main(String[] args) {
		
		NPL lnpl = new NPL();
		
		lnpl.pack();
		lnpl.setVisible(true);
	}
}
